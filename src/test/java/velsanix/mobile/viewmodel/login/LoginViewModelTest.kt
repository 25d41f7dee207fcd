/*
 * Exercises LoginViewModel and what a login leaves behind: credentials in AppPrefs, patron info in
 * PatronState, pickup locations in InstitutionState, and an auto-logout job in WorkManager.
 * `loggedIn` fills in the form and treats the request for biometric registration as the sign that
 * login has finished. Form checks read LiveData observed forever, with the main looper idled after
 * each update so posted values have landed. The last test starts the enqueued AutoLogoutWorker
 * itself through WorkManager's processor instead of waiting out its delay.
 */
package velsanix.mobile.viewmodel.login

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.network.CookieJarWrapper
import velsanix.mobile.states.InstitutionState
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.waitForTag
import velsanix.mobile.workmanager.AutoLogoutWorker

/** Sign-in, a scanned card number in the form, the auto-logout timer; patron 21000000003. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Getters, so each use looks the object up in Koin again.
     */
    private val prefs get() = app.get<AppPrefs>()
    private val patron get() = app.get<PatronState>()

    private fun string(id: Int) = app.context.getString(id)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Logs in through the form, until the view model asks for biometric registration. */
    private fun loggedIn() = app.get<LoginViewModel>().apply {
        var registration = false
        // Any emission sets the flag; its value is not looked at.
        requestBiometricRegistration.observeForever { registration = true }
        onBorrowNumberUpdate("21000000003")
        onPinUpdate("2468")
        onLoginRequest()
        await { registration }
    }

    @Test
    fun loginSavesCredentialsPatronAndPickupLocations() {
        assertTrue(loggedIn().isLoggedIn.value)
        assertEquals(LoginCredentials("21000000003", "2468"), prefs.loginCredentials)
        // Patron info and pickup locations arrive after the login returns, so the test waits for
        // them.
        await { patron.getPatronInfo().value != null && app.get<InstitutionState>().pickupLocations.isNotEmpty() }
        assertEquals("Robin Park", patron.getPatronInfo().value!!.displayName)
        assertTrue(app.get<InstitutionState>().pickupLocations.any { it.name == "Central Library" })
    }

    @Test
    fun cardNumberIsRequiredAndPinOnlyIfTheConfigAsks() {
        val vm = app.get<LoginViewModel>()
        var button: LoginButtonState? = null
        var numberError: String? = null
        vm.loginButtonState.observeForever { button = it }
        vm.borrowNumberErrorMessage.observeForever { numberError = it }

        vm.onBorrowNumberUpdate("")
        idle()
        // An empty card number gives the empty-field error and keeps the button disabled.
        assertEquals(string(R.string.login_error_empty_field), numberError)
        assertEquals(LoginButtonState.DISABLED, button)
        vm.onBorrowNumberUpdate("21000000003")
        idle()
        // Once the number is valid the error becomes an empty string, not null.
        assertEquals("", numberError)
        // The button stays disabled until a PIN is entered, because the config at this point
        // requires one.
        assertEquals(LoginButtonState.DISABLED, button)
        vm.onPinUpdate("2468")
        idle()
        assertEquals(LoginButtonState.ENABLED, button)

        // The stored config is replaced by a copy with the PIN no longer required.
        prefs.appConfig = prefs.appConfig.copy(requirePin = false)
        vm.onPinUpdate("")
        // The number is sent again after the PIN is cleared; the button must then be enabled with
        // an empty PIN.
        vm.onBorrowNumberUpdate("21000000003")
        idle()
        assertEquals(LoginButtonState.ENABLED, button)
    }

    @Test
    fun refusedLoginShowsTheDefaultError() {
        val vm = app.get<LoginViewModel>()
        var primary: String? = null
        var secondary: String? = null
        vm.errorLabelPrimaryMessage.observeForever { primary = it }
        vm.errorLabelSecondaryMessage.observeForever { secondary = it }
        vm.onBorrowNumberUpdate("21000000003")
        // A wrong PIN for this card number.
        vm.onPinUpdate("0000")
        vm.onLoginRequest()
        await { primary != null }
        assertEquals(string(R.string.login_error_default_primary), primary)
        assertEquals(string(R.string.login_error_default_secondary), secondary)
        assertFalse(vm.isLoggedIn.value)
        // A refused login saves no credentials.
        assertNull(prefs.loginCredentials)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun scannedCardNumberFillsTheLoginForm() {
        prefs.onboardingShown = true
        runAndroidComposeUiTest<MainActivity> {
            waitForTag("home screen")
            onNodeWithTag("home login").performClick()
            waitForTag("login scan barcode")
            onNodeWithTag("login scan barcode").performClick()
            waitForTag("barcode scanner simulated input")
            // The simulated scanner input is typed in and submitted in place of a camera scan.
            onNodeWithTag("barcode scanner simulated input").performTextInput("21000000003")
            onNodeWithTag("barcode scanner simulated submit").performClick()
            waitUntil(timeoutMillis = 10_000) {
                onAllNodes(hasTestTag("login borrow number") and hasText("21000000003")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun autoLogoutTimerEndsTheSession() {
        loggedIn()
        await { patron.getPatronInfo().value != null }
        // The timer is set for the session's length; once it is met, WorkManager starts the work.
        val info = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork(AutoLogoutWorker.NAME).get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        // The delay before the job runs equals the session length in milliseconds.
        assertEquals(AutoLogoutWorker.SESSION_LENGTH.toMillis(), info.initialDelayMillis)
        val workManager = WorkManagerImpl.getInstance(app.context)
        // Starts the job at once on WorkManager's task thread, using its id and generation.
        workManager.workTaskExecutor.executeOnTaskThread {
            workManager.processor.startWork(StartStopToken(WorkGenerationalId(info.id.toString(), info.generation)))
        }
        await { patron.staleSession.value == true }
        // The worker marks the session stale, signs the patron out and drops the patron info.
        assertFalse(patron.isLoggedIn().value)
        assertNull(patron.getPatronInfo().value)
        // No cookies are left for the API's base URL.
        assertTrue(app.get<CookieJarWrapper>().loadForRequest(string(R.string.apiBaseUrl).toHttpUrl()).isEmpty())
    }
}
