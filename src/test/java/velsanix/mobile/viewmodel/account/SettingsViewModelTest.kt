/*
 * Drives SettingsViewModel from the rule's Koin-backed app and reads the outcome back from shared
 * state. The biometric switch is steered by what the shadowed BiometricManager reports. Logout is
 * judged by PatronState and by the cookies the jar would send to the API base URL. The view model
 * and the state objects come from the same app, so what signedIn writes into PatronState is what
 * the view model later clears or keeps. The logout tests call signedIn first, because their checks
 * compare against a live session that has cookies.
 */
package velsanix.mobile.viewmodel.account

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.network.CookieJarWrapper
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel.FingerprintRequestStatus

/**
 * The fingerprint switch asks to enrol while none is enrolled, and turns on with one; a
 * logout ends the session and forgets the cookies; a failed one keeps them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * A getter rather than a stored value, so each use asks the app for PatronState at that
     * moment.
     */
    private val patron get() = app.get<PatronState>()

    /**
     * These are the cookies the jar holds for the API base URL in resources: non-empty while a
     * session lasts, and expected empty after a successful logout.
     */
    private fun cookies() = app.get<CookieJarWrapper>().loadForRequest(app.context.getString(R.string.apiBaseUrl).toHttpUrl())

    private fun signedIn() {
        app.login("21000000004", "1357")
        // Sets the logged-in flag and the fetched patron info directly, so the logout tests start
        // from known non-null values that they can see cleared or kept.
        patron.isLoggedIn().value = true
        patron.getPatronInfo().value = runBlocking { app.get<LoginRepository>().getPatronInfo().getOrThrow() }
    }

    @Test
    fun fingerprintSwitchAsksToEnrolThenTurnsOn() {
        // The shadow lets the test choose what the manager reports: NONE_ENROLLED first, then 0,
        // which is BIOMETRIC_SUCCESS, further down.
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.context.getSystemService(BiometricManager::class.java))
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        val vm = app.get<SettingsViewModel>()
        var enrol: Boolean? = null
        var active: Boolean? = null
        vm.requestFingerprintRegistration.observeForever { enrol = it }
        vm.isBiometricsActive.observeForever { active = it }
        vm.onBiometricSwitchClick(true)
        await { enrol == true }
        // While only enrolment has been asked for, the switch must not report active and the
        // stored status must not be ENABLED.
        assertNull(active)
        assertNotEquals(FingerprintRequestStatus.ENABLED, app.get<AppPrefs>().fingerprintRequestStatus)

        // A fingerprint is enrolled.
        biometrics.setAuthenticatorType(0)
        vm.onBiometricSwitchClick(true)
        await { active == true }
        assertEquals(FingerprintRequestStatus.ENABLED, app.get<AppPrefs>().fingerprintRequestStatus)
    }

    @Test
    fun logoutEndsTheSessionAndForgetsTheCookies() {
        signedIn()
        assertTrue(cookies().isNotEmpty())
        val vm = app.get<SettingsViewModel>()
        var loggedOut = false
        // Only the fact of an emission is recorded, not its value.
        vm.onLogout.observeForever { loggedOut = true }
        vm.logout()
        await { loggedOut }
        assertFalse(patron.isLoggedIn().value)
        assertNull(patron.getPatronInfo().value)
        assertTrue(cookies().isEmpty())
    }

    @Test
    fun failedLogoutKeepsTheSession() {
        signedIn()
        val connectivity = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The shadow reports no active network, so the logout cannot reach the server; the test
        // then expects logoutFailed together with an untouched session and cookies.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val vm = app.get<SettingsViewModel>()
        var failed: Boolean? = null
        vm.logoutFailed.observeForever { failed = it }
        vm.logout()
        await { failed == true }
        assertTrue(patron.isLoggedIn().value)
        assertNotNull(patron.getPatronInfo().value)
        assertTrue(cookies().isNotEmpty())
    }
}
