/*
 * Each test signs in through TestApp.login, reads holds with the app's ProfileRepository and opens
 * HoldDetailViewModel on one of them with onStartup. Suspension dates go in as epoch millis at
 * midnight UTC, either straight to the validators or inside DatePickerState objects passed to the
 * save and change methods. Saves, removals and cancellations reach the view model asynchronously,
 * so each test waits with await until the success or failure alert shows and the hold it holds
 * carries the new dates. Holds changed on the stub server stay changed for the rest of the run.
 */
package velsanix.mobile.viewmodel.account

import androidx.compose.material3.DatePickerState
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.HoldsState
import velsanix.mobile.testing.TestApp

/**
 * Hold details through the app's Koin and the stand-in server, signed in as patron
 * 21000000002: suspension dates start no earlier than today and end after the start; a suspension
 * is saved and removed, also one already running (21000000003); a cancelled hold leaves the list.
 * Each change marks the holds list for reloading.
 */
@RunWith(RobolectricTestRunner::class)
class HoldDetailViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Midnight UTC of the date in epoch millis, the form the validators and pickers use.
     */
    private fun millis(date: LocalDate) = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * A picker in the US locale with the date selected, or with nothing selected for null.
     */
    private fun picker(date: LocalDate?) = DatePickerState(Locale.US, date?.let { millis(it) })

    /**
     * Read from the server at each call; fails if no hold has the key.
     */
    private fun hold(key: String, physical: Boolean): AccountHold = runBlocking {
        val repository = app.get<ProfileRepository>()
        (if (physical) repository.getPhysicalHolds() else repository.getDigitalHolds()).getOrThrow()
    }.first { it.key == key }

    private fun detailsOf(hold: AccountHold) = app.get<HoldDetailViewModel>().apply { onStartup(hold) }

    @Test
    fun suspensionStartsNoEarlierThanTodayAndEndsAfterItStarts() {
        // LocalDate.now() takes today in the default zone, while millis turns it into midnight
        // UTC.
        val today = LocalDate.now()
        val vm = app.get<HoldDetailViewModel>()
        // The start validator takes a start; today passes and yesterday is refused.
        assertTrue(vm.startDateValidator(millis(today)))
        assertFalse(vm.startDateValidator(millis(today.minusDays(1))))
        // The end validator takes the end, then the start: an end on the start day is refused and
        // one the day after passes.
        assertFalse(vm.endDateValidator(millis(today.plusDays(3)), millis(today.plusDays(3))))
        assertTrue(vm.endDateValidator(millis(today.plusDays(4)), millis(today.plusDays(3))))
        // Without a start, the suspension starts today.
        assertFalse(vm.endDateValidator(millis(today), null))
        // With no start, tomorrow is the first end allowed.
        assertTrue(vm.endDateValidator(millis(today.plusDays(1)), null))
    }

    @Test
    fun physicalHoldIsSuspendedAndTheSuspensionRemoved() {
        app.login("21000000002", "5678")
        val vm = detailsOf(hold("H4", physical = true))
        val start = LocalDate.now().plusDays(2)
        val end = LocalDate.now().plusDays(9)
        // A physical hold has a start date for its suspension.
        assertTrue(vm.usesSuspensionStartDate)
        // Dates are valid only with an end present and a start no earlier than today.
        assertFalse(vm.areSuspensionDatesValid(millis(start), null))
        assertFalse(vm.areSuspensionDatesValid(millis(LocalDate.now().minusDays(1)), millis(end)))
        assertTrue(vm.areSuspensionDatesValid(millis(start), millis(end)))

        // The selected dates of the two pickers are saved.
        vm.suspensionSaveButtonClick(picker(start), picker(end))
        // Waits for the alert and the new end together, since the hold is updated asynchronously.
        await { vm.showSuccessAlert.value && vm.hold.value?.suspendEndDate == end }
        assertEquals(start, vm.hold.value?.suspendBeginDate)
        assertTrue(app.get<HoldsState>().reloadList)
        // The remove button shows once a suspension is stored.
        assertTrue(vm.showSuspensionRemoveButton())
        vm.closeSuccessAlert()

        vm.suspensionRemoveButtonClick()
        // After removal both dates are null again.
        await { vm.showSuccessAlert.value && vm.hold.value?.suspendEndDate == null }
        assertNull(vm.hold.value?.suspendBeginDate)
        assertFalse(vm.showSuspensionRemoveButton())
    }

    @Test
    fun runningSuspensionIsChangedAndRemoved() {
        app.login("21000000003", "2468")
        val yesterday = LocalDate.now().minusDays(1)
        // A suspension that began yesterday is made directly on the server before the screen opens
        // on H7.
        runBlocking { app.get<ProfileRepository>().suspendHold("H7", yesterday, LocalDate.now().plusDays(5)).getOrThrow() }
        val vm = detailsOf(hold("H7", physical = true))
        // The sheet opens on the stored dates; Save and Remove follow whether they are valid.
        vm.suspensionDatesChanged(DatePickerState(Locale.US, vm.suspensionInitBeginDate), DatePickerState(Locale.US, vm.suspensionInitEndDate))
        await { vm.suspendSaveButtonEnabled.value == true }
        // A new start still may not be before today.
        assertFalse(vm.startDateValidator(millis(yesterday.minusDays(1))))

        val end = LocalDate.now().plusDays(8)
        // The start stays on yesterday, as stored, and only the end moves; the save still goes
        // through.
        vm.suspensionSaveButtonClick(picker(yesterday), picker(end))
        await { vm.showSuccessAlert.value && vm.hold.value?.suspendEndDate == end }
        vm.closeSuccessAlert()
        vm.suspensionRemoveButtonClick()
        // The running suspension is lifted as well.
        await { vm.showSuccessAlert.value && vm.hold.value?.suspendEndDate == null }
    }

    @Test
    fun cancelledDigitalHoldLeavesTheListAndClosesTheScreen() {
        app.login("21000000002", "5678")
        // H5 is a digital hold.
        val vm = detailsOf(hold("H5", physical = false))
        // A digital hold's suspension always starts now.
        assertFalse(vm.usesSuspensionStartDate)

        vm.onCancelClick()
        // onCancelClick only asks for confirmation; confirmCancel sends the cancellation.
        assertTrue(vm.showCancelConfirmation.value)
        vm.confirmCancel()
        await { vm.showSuccessAlert.value }
        assertTrue(app.get<HoldsState>().reloadList)
        var closed = false
        // Observed before the alert is closed, since closing it is what closes the screen.
        vm.onBackPress.observeForever { closed = true }
        vm.closeSuccessAlert()
        await { closed }
        val digital = runBlocking { app.get<ProfileRepository>().getDigitalHolds().getOrThrow() }
        // Read again from the server: the cancelled hold is gone.
        assertTrue(digital.none { it.key == "H5" })
    }

    @Test
    fun refusedChangeShowsTheFailureAlert() {
        app.login("21000000002", "5678")
        val vm = detailsOf(hold("H4", physical = true))
        // The server refuses to lift a suspension the hold does not have.
        vm.suspensionRemoveButtonClick()
        // The refusal shows the failure alert and never the success one.
        await { vm.showFailureAlert.value }
        assertFalse(vm.showSuccessAlert.value)
    }
}
