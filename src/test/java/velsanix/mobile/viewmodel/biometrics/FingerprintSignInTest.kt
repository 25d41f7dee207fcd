/*
 * Runs the fingerprint prompt path with a real host. A plain FragmentActivity is set up and a
 * Fragment is added to it, so the prompt has an attached fragment. ShadowBiometricPrompt lets the
 * test cancel or accept whichever prompt is current. Credentials and the ENABLED status go into
 * AppPrefs before the view model is created. The cancel round runs before the accept round, and
 * each waits for a prompt before resolving it. The last step hands the FULL result to
 * LoginViewModel, with the view model's clear callback, to complete the login.
 */
package velsanix.mobile.viewmodel.biometrics

import android.hardware.biometrics.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel.FingerprintRequestStatus
import velsanix.mobile.viewmodel.login.AutoLoginType
import velsanix.mobile.viewmodel.login.LoginViewModel

/**
 * Fingerprint sign-in when it is enabled (BiometricsViewModelTest covers the rest): the system
 * prompt shows; an accepted fingerprint signs in with the stored credentials, a cancelled prompt
 * only fills in the card number.
 */
@RunWith(RobolectricTestRunner::class)
class FingerprintSignInTest {
    @get:Rule
    val app = TestApp()

    @Test
    fun acceptedFingerprintSignsInWithTheStoredCredentials() {
        app.get<AppPrefs>().loginCredentials = LoginCredentials("21000000001", "1234")
        app.get<AppPrefs>().fingerprintRequestStatus = FingerprintRequestStatus.ENABLED
        val fragment = Fragment()
        // commitNow attaches the fragment synchronously, so it is already added when
        // requestFingerprintSignIn runs.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        val biometrics = GlobalContext.get().get<BiometricsViewModel> { parametersOf(false) }
        var autoFill: AutoLoginType? = null
        biometrics.autoFillCredentials.observeForever { autoFill = it }

        biometrics.requestFingerprintSignIn(fragment)
        // The shadow acts on the current session, so the test waits until a prompt exists before
        // resolving it.
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        await { autoFill == AutoLoginType.PARTIAL }

        // A second request opens a fresh prompt; the cancelled one cannot be reused for the
        // success path.
        biometrics.requestFingerprintSignIn(fragment)
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await { autoFill == AutoLoginType.FULL }
        // As the login view hands it on.
        app.get<LoginViewModel>().onAutoLoginCredentialsChange(AutoLoginType.FULL, biometrics::clearAutoFillCredentials)
        // Both must hold: the patron is logged in, and the clear callback has reset autoFill to
        // NONE.
        await { app.get<PatronState>().isLoggedIn().value && autoFill == AutoLoginType.NONE }
    }
}
