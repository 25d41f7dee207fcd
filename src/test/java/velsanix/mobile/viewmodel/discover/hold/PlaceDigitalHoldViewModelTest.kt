package velsanix.mobile.viewmodel.discover.hold

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.account.login

/**
 * A digital hold through the app's Koin and the stand-in server, as patron 21000000001:
 * Submit stays disabled while the email is blank, an invalid one shows the error and sends
 * nothing, a valid one places the hold; a second hold on the title is refused with the retry alert,
 * after which the form shows again.
 */
@RunWith(RobolectricTestRunner::class)
class PlaceDigitalHoldViewModelTest {

    @get:Rule
    val app = TestApp()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun emailIsCheckedThenTheHoldIsPlaced() {
        app.get<AppPrefs>().loginCredentials = LoginCredentials("21000000001", "1234")
        val search = app.get<SearchRepository>()
        val data = runBlocking {
            val result = search.search("wonderland").getOrThrow().results.single()
            SearchResultItemAvailability(result, search.getDigitalItemAvailability(result.ercId!!).getOrThrow())
        }
        val vm = app.get<PlaceDigitalHoldViewModel>().apply { onStartup(data) }
        await { vm.showAutoCheckoutSwitch.value == true }

        vm.updateEmailString("  ")
        idle()
        assertFalse(vm.submitButtonEnabled.value!!)
        vm.updateEmailString("alex.reader")
        idle()
        assertTrue(vm.submitButtonEnabled.value!!)
        vm.onSubmitClicked()
        idle()
        assertEquals(app.context.getString(R.string.place_hold_error_invalid_email), vm.emailErrorMessage.value)
        assertNull(vm.holdLoadingState.value)

        vm.updateEmailString(" alex.reader@example.org ")
        vm.autoCheckoutSelection.value = true
        vm.onSubmitClicked()
        await { vm.holdLoadingState.value is LoadState.Loaded }
        assertEquals("", vm.emailErrorMessage.value)
        app.login("21000000001", "1234")
        val holds = runBlocking { app.get<ProfileRepository>().getDigitalHolds().getOrThrow() }
        assertTrue(holds.any { it.title == "Alice's adventures in Wonderland" })
        // The auto checkout switch went with the hold.
        assertTrue(TestApp.server!!.store.digitalHolds.single { it.ercId == data.searchResult!!.ercId && it.borrowerNumber == "21000000001" }.autoCheckout)

        vm.onSubmitClicked()
        await { vm.showFailureRetryAlert.value == true }
        vm.closeFailureRetryAlert()
        // After the alert the patron is back at the form, not left on the loader.
        assertTrue(vm.holdLoadingState.value is LoadState.Error)
    }
}
