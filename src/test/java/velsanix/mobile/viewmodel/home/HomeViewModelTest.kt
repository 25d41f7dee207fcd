/*
 * Runs HomeViewModel and MainActivity against the app's Koin graph under Robolectric. Each test
 * signs in with the `login` helper and sets PatronState's logged-in flag by hand before anything
 * is fetched. The first two tests call fetchAccountSummary and read that fetch's state from
 * loadingResources, keyed by HomeResources. The third opens MainActivity in a Compose test, counts
 * each arrival on the home destination with a listener, and then clears the cookies. The listener
 * must be added before the cookies are cleared, and its count reset, so that only arrivals caused
 * by the lost session are counted.
 */
package velsanix.mobile.viewmodel.home

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import org.junit.Assert.assertEquals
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
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.model.account.AccountSummaryFees
import velsanix.mobile.network.CookieJarWrapper
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.account.login
import velsanix.mobile.viewmodel.home.HomeViewModel.HomeResources
import velsanix.mobile.waitForTag

/** The account summary from the server, none while logged out; a stale session goes Home once. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Resolves string resources, so assertions compare against the app's own text rather than
     * copied literals.
     */
    private fun string(id: Int) = app.context.getString(id)

    @Test
    fun accountSummaryCountsComeFromTheServer() {
        app.login("21000000003", "2468")
        // The next test shows that fetchAccountSummary asks for nothing while this flag is false,
        // so logging in alone is not enough.
        app.get<PatronState>().isLoggedIn().value = true
        val vm = app.get<HomeViewModel>()
        var summary: AccountSummary? = null
        // observeForever keeps the LiveData active without a lifecycle owner and copies each value
        // into `summary`.
        vm.accountSummary.observeForever { summary = it }
        vm.fetchAccountSummary()
        // Waits for both the delivered value and the Loaded state, so the assertion runs only once
        // both are in place.
        await { summary != null && vm.loadingResources[HomeResources.AccountSummary] is LoadState.Loaded }
        // Compares whole data classes by equals, so any field that differs from the server's data
        // for this patron fails the test.
        assertEquals(AccountSummary(2, 1, 2, 1, AccountSummaryFees(0.75, "USD", 1)), summary)
    }

    @Test
    fun noSummaryIsAskedForWhileLoggedOutAndARefusedOneIsAnError() {
        val vm = app.get<HomeViewModel>()
        vm.fetchAccountSummary()
        // Idling the main looper runs any posted work; a null entry afterwards means no load was
        // started, not just one still pending.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.loadingResources[HomeResources.AccountSummary])
        // The flag is set but nobody has logged in, so the server refuses the request and the
        // entry ends as Error.
        app.get<PatronState>().isLoggedIn().value = true
        vm.fetchAccountSummary()
        await { vm.loadingResources[HomeResources.AccountSummary] is LoadState.Error }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun staleSessionSendsTheAppHomeOnceWithTheExpiredAlert() {
        // With onboarding marked as shown, MainActivity opens on the home screen.
        app.get<AppPrefs>().onboardingShown = true
        app.login("21000000001", "1234")
        app.get<PatronState>().isLoggedIn().value = true
        runAndroidComposeUiTest<MainActivity> {
            // Reads the current destination id, or null when there is none.
            fun destination() = activity!!.navController.currentDestination?.id
            waitForTag("home screen")
            var homes = 0
            runOnUiThread {
                activity!!.navController.addOnDestinationChangedListener { _, destination, _ ->
                    if (destination.id == R.id.navigation_home) homes++
                }
                // The listener is told of the current destination at once.
                homes = 0
            }
            // The session is gone: every call Titles makes at once is answered 401.
            app.get<CookieJarWrapper>().clearCookies()
            // Opening Titles starts the calls that fail and raise the expired-session alert.
            onNodeWithTag(string(R.string.titles_screen_label)).performClick()
            waitUntil(timeoutMillis = 10_000) {
                onAllNodes(hasText(string(R.string.login_session_expired_alert_message))).fetchSemanticsNodes().isNotEmpty()
            }
            // A 401 that comes back late, from a call of the same session.
            Thread { app.get<PatronState>().markSessionStale() }.apply { start(); join() }
            // Settles both Compose and the main looper, so any navigation posted after the late
            // stale mark has run before the assertions.
            waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.id.navigation_home, destination())
            // Exactly one arrival: the late markSessionStale must not send the app Home a second
            // time.
            assertEquals(1, homes)
            // The stale flag is cleared again once the expired session has been handled.
            assertTrue(app.get<PatronState>().staleSession.value == false)
        }
    }
}
