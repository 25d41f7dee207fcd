package velsanix.mobile.viewmodel.onboarding

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.account.login

/**
 * Onboarding with a login from the welcome page (AppStartTest walks the guest path): the
 * config of the patron's home institution replaces the stored one only when the two differ.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingViewModelTest {
    @get:Rule
    val app = TestApp()

    private val prefs get() = app.get<AppPrefs>()

    private class Seen {
        var searchFields = false
        var home = false
        var statusBar: Color? = null
    }

    /** Logs in as the patron from the welcome page, then finishes onboarding on the location page. */
    private fun onboardAfterLogin(number: String, pin: String): Seen {
        val vm = app.get<OnboardingViewModel>().apply { onStartup() }
        val seen = Seen()
        var loginSheet = false
        vm.showLoginSheet.observeForever { loginSheet = true }
        vm.updateSearchFields.observeForever { seen.searchFields = true }
        vm.goHome.observeForever { seen.home = true }
        vm.updateStatusBarColor.observeForever { seen.statusBar = it }
        vm.onLoginButtonClick()
        await { loginSheet }
        app.login(number, pin)
        // The pager's scroll needs a frame clock: this scope runs nothing; the page is set below.
        vm.userLoggedIn(CoroutineScope(Job().apply { cancel() }))
        // The home institution, and its config if it is fetched, have arrived.
        await { vm.viewModelScope.coroutineContext.job.children.none() }
        vm.pageState.requestScrollToPage(1)
        vm.onLocationPermissionChange()
        await { seen.home }
        assertTrue(prefs.onboardingShown)
        return seen
    }

    @Test
    fun loginReplacesTheConfigOnlyForAnotherHomeInstitution() {
        // Home "main", the institution of the stored (packaged) config.
        val same = onboardAfterLogin("21000000001", "1234")
        assertFalse(same.searchFields)
        assertNull(same.statusBar)
        assertNull(prefs.appConfig.key)

        // Home "north".
        val other = onboardAfterLogin("21000000002", "5678")
        await { other.statusBar != null }
        assertTrue(other.searchFields)
        assertEquals(Color(0xFF2E7D32), other.statusBar)
        assertEquals("north" to 2, prefs.appConfig.owningInstitutionId to prefs.appConfig.key)
    }
}
