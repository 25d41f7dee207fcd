/*
 * Drives MainActivity end to end under Robolectric, with the TestApp rule, through startup,
 * first-run onboarding, Home, the tabs and the libraries list and map. Most tests go through
 * onHome, which sets the onboarding flag in AppPrefs before launch so the activity opens on Home;
 * the first-run test leaves it alone and walks onboarding itself. Navigation is checked on the
 * activity's NavController, read on the UI thread. The map tests search the view tree for the
 * Mapbox MapView to move its camera. The last test puts a LibraryRepository in Koin before launch
 * that holds its answer until a CompletableDeferred is completed.
 */
package velsanix.mobile

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.androidwrappers.getCurrentNavigationFragment
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.network.library.repository.LibraryRepository
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.home.HomeFragment

/**
 * The app as it starts: MainActivity against the in-process stand-in server.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val app = TestApp()

    /**
     * A getter, so AppPrefs is looked up through the rule at each use rather than once when the
     * test object is built, which JUnit does before the rule runs.
     */
    private val prefs get() = app.get<AppPrefs>()

    private fun string(id: Int) = app.context.getString(id)

    /**
     * runOnUiThread runs the lambda and returns only after it has run, so id is set before the
     * return; it stays null while the NavController has no destination yet.
     */
    private fun AndroidComposeUiTest<MainActivity>.destination(): Int? {
        var id: Int? = null
        runOnUiThread { id = activity!!.navController.currentDestination?.id }
        return id
    }

    private fun MainActivity.findMap(): MapView {
        // Depth-first from the given view: a MapView is returned as it is, a ViewGroup gives the
        // first MapView found among its children in child order, and any other view gives null.
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The !! makes the test fail with a NullPointerException when no map is in the window.
        return find(window.decorView)!!
    }

    /** Centres the map on North Branch and taps there: its marker opens its details. */
    private fun AndroidComposeUiTest<MainActivity>.tapNorthBranchOnTheMap() {
        // With the camera centred on these coordinates, a click at the centre of the "map
        // container" node lands on North Branch's marker.
        runOnUiThread { activity!!.findMap().mapboxMap.setCamera(CameraOptions(Point.fromLngLat(-122.7051, 45.5898), null)) }
        onNodeWithTag("map container").performTouchInput { click(center) }
        waitForTag("library detail screen")
    }

    /** Starts the app with onboarding already done, on Home. */
    private fun onHome(block: AndroidComposeUiTest<MainActivity>.() -> Unit) {
        // This has to happen before runAndroidComposeUiTest starts the activity; otherwise the app
        // opens on onboarding and waitForTag("home screen") times out after 20 s.
        prefs.onboardingShown = true
        runAndroidComposeUiTest<MainActivity> {
            waitForTag("home screen")
            block()
        }
    }

    @Test
    fun startRefreshesConfigAndLogo() = onHome {
        onNodeWithText("Welcome to Riverton Public Library").assertExists()
        // The logo arrives some time after startup, so AppPrefs is polled for up to 10 s. The
        // brand colour checked next differs from the packaged brandPrimary that AppConfigTest
        // pins, so it shows that the refreshed config replaced the bundled one.
        waitUntil(timeoutMillis = 10_000) { prefs.applicationLogo != null }
        assertEquals(Color(0xFF1E5A8C), prefs.appConfig.brandColor)
        assertEquals("main", prefs.appConfig.owningInstitutionId)
    }

    @Test
    fun firstRunOnboardingAsGuestThenHome() = runAndroidComposeUiTest<MainActivity> {
        waitForTag("Onboarding Page 1 Container")
        onNodeWithText(string(R.string.onboarding_step_welcome_primary)).assertExists()
        onNodeWithTag("onboarding guest").performClick()
        waitForTag("Onboarding Page 2 Container")
        onNodeWithText(string(R.string.common_button_continue)).performClick()
        // Denying location still finishes onboarding.
        answerLocationRequest(granted = false)
        waitForTag("home screen")
        assertTrue(prefs.onboardingShown)
        var backStackBelowHome = true
        // A null previous entry means Home is the root of the back stack.
        runOnUiThread { backStackBelowHome = activity!!.navController.previousBackStackEntry != null }
        assertTrue("splash and onboarding left the back stack", !backStackBelowHome)
    }

    @Test
    fun homeShowsCardsAndExploresTheCatalog() = onHome {
        onNodeWithTag("home login card").assertExists()
        onNodeWithText(string(R.string.home_button_digital_library_card)).assertExists()
        waitForTag("library card Bookmobile")
        // The fragment instance is captured while Home is current, so bound() later checks that
        // same instance after Discover has covered it.
        lateinit var home: HomeFragment
        runOnUiThread { home = activity!!.supportFragmentManager.getCurrentNavigationFragment() as HomeFragment }
        onNodeWithText(string(R.string.home_button_explore_catalog)).performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { destination() == R.id.navigation_discover }
        // Home waits on the back stack without its view, so without a binding; back binds it again.
        fun bound(): Boolean {
            // This stays false unless withBinding calls its block, which the two assertions below
            // expect not to happen on the back stack and to happen after going back.
            var bound = false
            runOnUiThread { home.withBinding { bound = true } }
            return bound
        }
        assertFalse(bound())
        runOnUiThread { activity!!.navController.popBackStack() }
        waitForTag("home screen")
        assertTrue(bound())
    }

    @Test
    fun tabsNavigateOnceEach() = onHome {
        onNodeWithTag(string(R.string.library_screen_label)).performClick()
        waitUntil(timeoutMillis = 5_000) { destination() == R.id.navigation_library }
        var depth = 0
        // The back stack size is taken once Library is current. Tapping the selected tab again
        // must leave it unchanged, and waitForIdle lets any navigation settle before the
        // comparison.
        runOnUiThread { depth = activity!!.navController.currentBackStack.value.size }
        // The current tab again: no new destination.
        onNodeWithTag(string(R.string.library_screen_label)).performClick()
        waitForIdle()
        runOnUiThread { assertEquals(depth, activity!!.navController.currentBackStack.value.size) }
        onNodeWithTag(string(R.string.titles_screen_label)).performClick()
        waitUntil(timeoutMillis = 5_000) { destination() == R.id.navigation_titles }
    }

    @Test
    fun librariesOnMapAndListWithNameFilter() = onHome {
        onNodeWithTag(string(R.string.library_screen_label)).performClick()
        // Without a location every library comes, by name; the list shows the first ones.
        waitForTag("library card Bookmobile")
        // The name filter ignores case; back closes the search.
        onNodeWithTag("library search field").performClick()
        // The query is upper case, so the wait below ends only if the name filter matches
        // regardless of case and Bookmobile's card drops out.
        onNodeWithTag("library search field").performTextInput("NORTH")
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasTestTag("library card Bookmobile")).fetchSemanticsNodes().isEmpty()
        }
        onNodeWithTag("library card North Branch").assertExists()
        runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        // Waiting for the map-view button confirms that back closed the search rather than leaving
        // the Library screen.
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText(string(R.string.library_button_map_view))).fetchSemanticsNodes().isNotEmpty()
        }
        // The map: centred on North Branch, a tap on its marker opens its details.
        onNodeWithText(string(R.string.library_button_map_view)).performClick()
        waitForTag("map container")
        tapNorthBranchOnTheMap()
        assertEquals(R.id.navigation_library_detail, destination())
        onNodeWithText("Tue-Sat 10:00-18:00").assertExists()
        onNodeWithText(string(R.string.library_detail_button_events)).assertExists()
    }

    @Test
    fun mapOpenedBeforeTheLibrariesArriveShowsThem() {
        // The libraries are held back until the map is on screen.
        val arrived = CompletableDeferred<Unit>()
        // The repository from the app's own Koin is captured first so the replacement can delegate
        // to it.
        val libraries = app.get<LibraryRepository>()
        // Loaded before onHome launches the activity, so the replacement is already registered
        // when the screens look up LibraryRepository.
        loadKoinModules(module {
            single<LibraryRepository> {
                // Class delegation with by forwards every other member unchanged to the captured
                // repository.
                object : LibraryRepository by libraries {
                    /**
                     * Suspends on arrived and then makes the same call with the same arguments, so
                     * libraries reach the map only after the test completes arrived.
                     */
                    override suspend fun getLibrariesByProximity(
                        latitude: String?, longitude: String?, perPage: Int?, page: Int?, filterByValidLocation: Boolean,
                    ) = arrived.await().let { libraries.getLibrariesByProximity(latitude, longitude, perPage, page, filterByValidLocation) }
                }
            }
        })
        onHome {
            onNodeWithTag(string(R.string.library_screen_label)).performClick()
            onNodeWithText(string(R.string.library_button_map_view)).performClick()
            waitForTag("map container")
            // Completed only once the map container exists, so the map is first built with no
            // libraries and has to react when they arrive later.
            arrived.complete(Unit)
            // Until then the camera rests on the fallback point in Kansas (longitude -98).
            waitUntil(timeoutMillis = 10_000) {
                var longitude = 0.0
                runOnUiThread { longitude = activity!!.findMap().mapboxMap.cameraState.center!!.longitude() }
                // -120 lies between the fallback's -98 and the -122.7 of North Branch used above,
                // so the wait ends once the camera has moved toward the libraries.
                longitude < -120
            }
            // The marker of North Branch, added once the libraries came, opens its details.
            tapNorthBranchOnTheMap()
        }
    }
}
