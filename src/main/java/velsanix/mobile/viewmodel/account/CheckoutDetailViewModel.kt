package velsanix.mobile.viewmodel.account

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import retrofit2.HttpException
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.CheckoutsState
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * One checkout's details, with renewing it, returning a digital checkout early and opening a
 * digital checkout's content. Each change asks for confirmation first and marks the checkouts
 * list for reloading in [checkoutsState]. A change the server refuses shows [FailureState.RenewError]
 * or [FailureState.ReturnError]; one that fails on the way shows [FailureState.GenericError].
 */
open class CheckoutDetailViewModel(
    application: Application,
    private val repository: ProfileRepository,
    private val checkoutsState: CheckoutsState
) : BaseViewModel(application) {

    val checkout: MutableState<Checkout?> = mutableStateOf(null)

    /**
     * True while a change is sent to the server; the buttons are disabled meanwhile.
     */
    val isUpdating: MutableState<Boolean> = mutableStateOf(false)
    val showRenewConfirmation: MutableState<Boolean> = mutableStateOf(false)
    val showReturnConfirmation: MutableState<Boolean> = mutableStateOf(false)
    val showRenewSuccess: MutableState<Boolean> = mutableStateOf(false)
    val failureState: MutableState<FailureState> = mutableStateOf(FailureState.Hidden)

    private val _onBackPress = LiveEvent<Unit>()
    val onBackPress: LiveData<Unit> get() = _onBackPress

    private val _onUserIntent = LiveEvent<Intent>()
    val onUserIntent: LiveData<Intent> get() = _onUserIntent

    open fun onStartup(checkout: Checkout?) {
        this.checkout.value = checkout
    }

    open fun onDismiss() {
        _onBackPress.postValue(Unit)
    }

    /**
     * A checkout can be renewed while renewals are left; an unknown count leaves it to the server.
     */
    open fun canRenew(): Boolean = checkout.value?.renewalsRemaining?.let { it > 0 } ?: true

    open fun canReturn(): Boolean = checkout.value?.isPhysical() == false

    /**
     * Opens a digital checkout's content at [text], its access address, in the app that handles
     * it.
     */
    open fun accessDigitalContentClick(text: String) {
        _onUserIntent.postValue(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
    }

    open fun onRenewClick() {
        showRenewConfirmation.value = true
    }

    open fun onReturnClick() {
        showReturnConfirmation.value = true
    }

    open fun dismissConfirmation() {
        showRenewConfirmation.value = false
        showReturnConfirmation.value = false
    }

    open fun closeRenewSuccess() {
        showRenewSuccess.value = false
    }

    open fun closeFailure() {
        failureState.value = FailureState.Hidden
    }

    /**
     * On success the checkout shown is the renewed one, with its new due date.
     */
    open fun confirmRenew() {
        showRenewConfirmation.value = false
        val current = checkout.value ?: return
        isUpdating.value = true
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = { repository.renewCheckout(current.key) },
                onSuccess = { renewed ->
                    renewed.coverArt.bitmap.value = current.coverArt.bitmap.value
                    checkout.value = renewed
                    checkoutsState.reloadList = true
                    isUpdating.value = false
                    showRenewSuccess.value = true
                },
                onFail = { error ->
                    isUpdating.value = false
                    failureState.value = failureOf(error, FailureState.RenewError)
                }
            )
        }
    }

    /**
     * A returned checkout is gone, so the screen closes once it is returned.
     */
    open fun confirmReturn() {
        showReturnConfirmation.value = false
        val current = checkout.value ?: return
        isUpdating.value = true
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = { repository.returnCheckout(current.key) },
                onSuccess = {
                    checkoutsState.reloadList = true
                    isUpdating.value = false
                    onDismiss()
                },
                onFail = { error ->
                    isUpdating.value = false
                    failureState.value = failureOf(error, FailureState.ReturnError)
                }
            )
        }
    }

    private fun failureOf(error: Throwable, refused: FailureState): FailureState =
        if (error is HttpException) refused else FailureState.GenericError
}
