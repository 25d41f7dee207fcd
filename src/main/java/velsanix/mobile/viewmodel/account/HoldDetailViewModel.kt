package velsanix.mobile.viewmodel.account

import android.app.Application
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.HoldsState
import velsanix.mobile.ui.composables.BookStatus
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.SheetStateEnum

/**
 * One hold's details, with cancelling it (after a confirmation) and suspending it, changing its
 * suspension or removing the suspension through the suspend sheet. Every change marks the holds
 * list for reloading in [holdsState]. Dates from the date pickers are UTC midnights in
 * milliseconds; a suspension can start no earlier than today and must end after it starts.
 */
open class HoldDetailViewModel(
    application: Application,
    private val repository: ProfileRepository,
    private val holdsState: HoldsState
) : BaseViewModel(application) {

    val hold: MutableState<AccountHold?> = mutableStateOf(null)

    /**
     * True while a change is sent to the server; the hold's buttons are disabled meanwhile.
     */
    val isUpdating: MutableState<Boolean> = mutableStateOf(false)
    val showCancelConfirmation: MutableState<Boolean> = mutableStateOf(false)
    val showSuccessAlert: MutableState<Boolean> = mutableStateOf(false)
    val showFailureAlert: MutableState<Boolean> = mutableStateOf(false)

    private var holdCancelled = false

    private val _onBackPress = LiveEvent<Unit>()
    val onBackPress: LiveData<Unit> get() = _onBackPress

    private val _suspendHoldSheetState = MutableLiveData(SheetStateEnum.CLOSED)
    val suspendHoldSheetState: LiveData<SheetStateEnum> get() = _suspendHoldSheetState
    val defaultSuspendHoldSheetState = SheetStateEnum.CLOSED

    private val _suspendSaveButtonEnabled = LiveEvent<Boolean>()
    val suspendSaveButtonEnabled: LiveData<Boolean> get() = _suspendSaveButtonEnabled

    /**
     * A digital hold's suspension always starts now, so only a physical hold's start date can be
     * chosen.
     */
    val usesSuspensionStartDate: Boolean
        get() = hold.value?.physical == true

    /**
     * The current suspension's start, or today for a new one.
     */
    val suspensionInitBeginDate: Long
        get() = (hold.value?.suspendBeginDate ?: LocalDate.now()).toUtcMillis()

    val suspensionInitEndDate: Long?
        get() = hold.value?.suspendEndDate?.toUtcMillis()

    open fun onStartup(accountHold: AccountHold?) {
        hold.value = accountHold
    }

    open fun onDismiss() {
        _onBackPress.postValue(Unit)
    }

    /**
     * Also true for a suspension that starts later, while the hold's status is still PLACED.
     */
    open fun isSuspended(): Boolean = hold.value?.let {
        it.status == BookStatus.SUSPENDED || it.status == BookStatus.SUSPENDED_AVAILABLE || it.suspendEndDate != null
    } == true

    /**
     * Only a hold still waiting in the queue, or suspended, can be suspended.
     */
    open fun canSuspend(): Boolean = isSuspended() || hold.value?.status == BookStatus.PLACED

    /**
     * A hold that has ended (cancelled, expired or fulfilled) can no longer be cancelled.
     */
    open fun canCancel(): Boolean = hold.value?.status?.let {
        it !in listOf(BookStatus.CANCELLED, BookStatus.EXPIRED, BookStatus.EXPIRED_ONSHELF, BookStatus.FULFILLED)
    } == true

    // ------------------------------------------ Cancel ------------------------------------------

    open fun onCancelClick() {
        showCancelConfirmation.value = true
    }

    open fun dismissCancelConfirmation() {
        showCancelConfirmation.value = false
    }

    open fun confirmCancel() {
        showCancelConfirmation.value = false
        val key = hold.value?.key ?: return
        change(cancels = true) { repository.cancelHold(key) }
    }

    /**
     * After a cancelled hold's success alert there is nothing left to show, so the screen closes.
     */
    open fun closeSuccessAlert() {
        showSuccessAlert.value = false
        if (holdCancelled) onDismiss()
    }

    open fun closeFailureAlert() {
        showFailureAlert.value = false
    }

    // ----------------------------------------- Suspend ------------------------------------------

    open fun openSuspendSheet() {
        _suspendSaveButtonEnabled.postValue(false)
        _suspendHoldSheetState.postValue(SheetStateEnum.OPENING)
    }

    open fun afterOpenSuspendSheet() {
        _suspendHoldSheetState.postValue(SheetStateEnum.OPEN)
    }

    open fun closeSuspendSheet() {
        _suspendHoldSheetState.postValue(SheetStateEnum.CLOSING)
    }

    open fun afterCloseSuspendSheet() {
        _suspendHoldSheetState.postValue(SheetStateEnum.CLOSED)
    }

    /**
     * A new start may not be before today; the stored start of a suspension already running stays
     * valid, so that suspension can be changed or removed.
     */
    open fun startDateValidator(utcMillis: Long): Boolean =
        !utcMillis.toLocalDate().isBefore(LocalDate.now()) || utcMillis.toLocalDate() == hold.value?.suspendBeginDate

    open fun endDateValidator(utcMillis: Long, startUtcMillis: Long?): Boolean =
        utcMillis.toLocalDate().isAfter(startUtcMillis?.toLocalDate() ?: LocalDate.now())

    /**
     * Save is enabled once an end date is chosen and both dates follow the rules.
     */
    open fun suspensionDatesChanged(startState: DatePickerState, endState: DatePickerState) {
        _suspendSaveButtonEnabled.postValue(
            areSuspensionDatesValid(startState.selectedDateMillis, endState.selectedDateMillis)
        )
    }

    open fun areSuspensionDatesValid(startUtcMillis: Long?, endUtcMillis: Long?): Boolean {
        val start = if (usesSuspensionStartDate) startUtcMillis else null
        if (endUtcMillis == null || (usesSuspensionStartDate && start == null)) return false
        return (start == null || startDateValidator(start)) && endDateValidator(endUtcMillis, start)
    }

    open fun suspensionSaveButtonClick(startState: DatePickerState, endState: DatePickerState) {
        val key = hold.value?.key ?: return
        val start = if (usesSuspensionStartDate) startState.selectedDateMillis else null
        val end = endState.selectedDateMillis
        if (!areSuspensionDatesValid(start, end) || end == null) return
        closeSuspendSheet()
        change {
            repository.suspendHold(key, start?.toLocalDate(), end.toLocalDate())
        }
    }

    open fun showSuspensionRemoveButton(): Boolean = isSuspended()

    open fun suspensionRemoveButtonClick() {
        val key = hold.value?.key ?: return
        closeSuspendSheet()
        change { repository.unsuspendHold(key) }
    }

    /**
     * Sends a change; on success the holds list is marked for reloading and this hold is read
     * again from the server, so its details show the change.
     */
    private fun change(cancels: Boolean = false, call: suspend () -> Result<Unit>) {
        isUpdating.value = true
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = call,
                onSuccess = {
                    holdsState.reloadList = true
                    holdCancelled = cancels
                    if (!cancels) reloadHold()
                    isUpdating.value = false
                    showSuccessAlert.value = true
                },
                onFail = {
                    isUpdating.value = false
                    showFailureAlert.value = true
                }
            )
        }
    }

    private fun reloadHold() {
        val current = hold.value ?: return
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = {
                    if (current.physical) repository.getPhysicalHolds() else repository.getDigitalHolds()
                },
                onSuccess = { holds ->
                    holds.find { it.key == current.key }?.let {
                        it.coverArt.bitmap.value = current.coverArt.bitmap.value
                        hold.value = it
                    }
                },
                onFail = { }
            )
        }
    }

    private fun LocalDate.toUtcMillis(): Long =
        atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    private fun Long.toLocalDate(): LocalDate =
        Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
}
