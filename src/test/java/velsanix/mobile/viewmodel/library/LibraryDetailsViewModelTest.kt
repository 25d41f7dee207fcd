/*
 * Checks LibraryDetailsViewModel, LibraryViewModel and HomeViewModel against libraries from
 * LibraryRepository. `central` fetches the whole list with no coordinates each time it is read,
 * then picks Central Library by name. Intents and web-view requests are caught with `next`, which
 * is given a LiveData and an action. Its result is compared as an Intent or as WebViewData. One
 * test opens MainActivity in Compose and counts the detail buttons. Direction clicks are checked
 * once with the library's address and once with the address removed.
 */
package velsanix.mobile.viewmodel.library

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.WebViewData
import velsanix.mobile.network.library.repository.LibraryRepository
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.home.HomeViewModel
import velsanix.mobile.viewmodel.webView.next
import velsanix.mobile.waitForTag

/**
 * A library's details and directions to it, with the libraries the stand-in server
 * sends: call, email, website, events, rooms; values the server sends that are not a valid URL or
 * email address hide their buttons.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryDetailsViewModelTest {
    @get:Rule
    val app = TestApp()

    private fun string(id: Int) = app.context.getString(id)

    /**
     * A getter, so each read repeats the request; `first` throws if no library has this name.
     */
    private val central
        get() = runBlocking { app.get<LibraryRepository>().getLibrariesByProximity(null, null).getOrThrow() }
            .first { it.name == "Central Library" }

    @Test
    fun detailsCallWriteAndOpenTheLibrarysPages() {
        // Read once, so onStartup and the URL clicks below get the same library object.
        val library = central
        val vm = app.get<LibraryDetailsViewModel>()
        vm.onStartup(library)
        // libraryResult is set asynchronously after onStartup.
        await { vm.libraryResult.value != null }
        // Reduces each caught Intent to its action and data string, so one pair comparison checks
        // both.
        fun intent(action: () -> Unit) = next(vm.onUserIntent, action).let { it.action to it.dataString }
        // The phone number goes into the tel: URI as stored, spaces included.
        assertEquals(Intent.ACTION_DIAL to "tel:+1 503 555 0100", intent { vm.onCallClick() })
        assertEquals(Intent.ACTION_SENDTO to "mailto:main@library.example.org", intent { vm.onEmailClick() })
        assertEquals(Intent.ACTION_VIEW to "https://library.example.org/main", intent { vm.onWebsiteClick() })
        // The events URL comes back wrapped in WebViewData, with the localized events title as its
        // header.
        assertEquals(
            WebViewData("https://library.example.org/main/events", string(R.string.library_detail_form_events)),
            next(vm.openWebView) { vm.onEventsUrl(library.eventsUrl!!) }
        )
        assertEquals(
            WebViewData("https://library.example.org/main/rooms", string(R.string.library_detail_form_reserve)),
            next(vm.openWebView) { vm.onReserveRoomsUrl(library.roomReservationUrl!!) }
        )
    }

    @Test
    fun invalidEmailAndUrlFromTheServerHideTheirButtons() {
        // With onboarding marked as shown, the app starts on the home screen.
        app.get<AppPrefs>().onboardingShown = true
        runAndroidComposeUiTest<MainActivity> {
            waitForTag("home screen")
            onNodeWithTag(string(R.string.library_screen_label)).performClick()
            waitForTag("library card Bookmobile")
            onNodeWithTag("library card Bookmobile").performClick()
            waitForTag("library detail screen")
            // Counts the nodes tagged "library detail " plus the button's label; 0 means the
            // button is hidden.
            fun buttons(id: Int) = onAllNodes(hasTestTag("library detail " + string(id))).fetchSemanticsNodes().size
            // The server sends the email "not an address" and the events URL "Ask at any stop".
            assertEquals(
                listOf(1, 1, 0, 0, 0),
                listOf(
                    R.string.library_detail_button_phone, R.string.library_detail_button_website,
                    R.string.library_detail_button_email, R.string.library_detail_button_events,
                    R.string.library_detail_button_reserve_rooms
                ).map(::buttons)
            )
        }
    }

    @Test
    fun directionsLabelTheAddressOrElseTheCoordinates() {
        val library = central
        val list = app.get<LibraryViewModel>()
        // The list's direction click is expected to give an ACTION_VIEW intent with a geo URI.
        val toAddress = next(list.onUserIntent) { list.onLibraryDirectionClick(library) }
        assertEquals(Intent.ACTION_VIEW, toAddress.action)
        // Uri.Builder puts a slash before the path of a URI with a scheme.
        assertEquals("geo" to "/45.5202,-122.6742", toAddress.data!!.scheme to toAddress.data!!.path)
        // The q parameter carries the street and the city line joined by one space.
        assertEquals("100 Main Street Riverton, OR 97035", toAddress.data!!.getQueryParameter("q"))
        val home = app.get<HomeViewModel>()
        // With the address set to null, q falls back to the coordinates as "latitude,longitude".
        val toPoint = next(home.onUserIntent) { home.onLibraryDirectionClick(library.copy(address = null)) }
        assertEquals("45.5202,-122.6742", toPoint.data!!.getQueryParameter("q"))
    }
}
