/*
 * Exercises BiometricsViewModel through its LiveData events, each collected with observeForever
 * into a local variable that the test then waits on. Each test builds its own view model from the
 * global Koin context with a false parameter. AppPrefs is shared with that view model, so writing
 * loginCredentials or reading fingerprintRequestStatus here sees what the view model sees. Within
 * a test the order matters: onUserLogin asks, validateBiometricsRegistration answers, and a second
 * onUserLogin shows that the stored answer suppresses the question.
 */
package velsanix.mobile.viewmodel.biometrics

import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel.FingerprintRequestStatus
import velsanix.mobile.viewmodel.login.AutoLoginType

/**
 * Fingerprint sign-in on the test device, which reports an enrolled fingerprint: stored
 * credentials only fill in the card number while fingerprint sign-in is not enabled; after a login
 * the patron is asked once, and the answer is stored.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricsViewModelTest {

    @get:Rule
    val app = TestApp()

    private fun viewModel() = GlobalContext.get().get<BiometricsViewModel> { parametersOf(false) }

    @Test
    fun storedCredentialsFillInTheCardNumber() {
        val vm = viewModel()
        var autoFill: AutoLoginType? = null
        vm.autoFillCredentials.observeForever { autoFill = it }
        vm.requestFingerprintSignIn(Fragment())
        await { true }
        // No credentials are stored yet, so the first request must post nothing to
        // autoFillCredentials.
        assertNull(autoFill)

        app.get<AppPrefs>().loginCredentials = LoginCredentials("21000000001", "1234")
        vm.requestFingerprintSignIn(Fragment())
        await { autoFill == AutoLoginType.PARTIAL }
    }

    @Test
    fun afterLoginPatronIsAskedOnceAndFingerprintSignInIsEnabled() {
        val vm = viewModel()
        var closed = false
        var asked: Boolean? = null
        vm.closeLoginSheet.observeForever { closed = true }
        vm.showFingerprintRequest.observeForever { asked = it }
        vm.onUserLogin()
        await { asked == true }
        // While the question is showing, the login sheet stays open; it is expected to close only
        // once the patron answers.
        assertFalse(closed)

        vm.validateBiometricsRegistration()
        await { asked == false && closed }
        assertEquals(FingerprintRequestStatus.ENABLED, app.get<AppPrefs>().fingerprintRequestStatus)
        // Once answered, a later login asks nothing.
        asked = null
        // Both flags are reset so that the second login is judged only by new emissions.
        closed = false
        vm.onUserLogin()
        await { closed }
        assertNull(asked)
    }

    @Test
    fun declinedFingerprintSignInIsStored() {
        val vm = viewModel()
        var closed = false
        vm.closeLoginSheet.observeForever { closed = true }
        vm.disableBiometricsSignin()
        await { closed }
        // Declining stores DISABLED and closes the sheet in the same step, without any question
        // being shown first.
        assertEquals(FingerprintRequestStatus.DISABLED, app.get<AppPrefs>().fingerprintRequestStatus)
        assertTrue(closed)
    }
}
