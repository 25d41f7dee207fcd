/*
 * Follows the availability flow across two view models. ItemDetailsViewModel loads the single
 * search result's availability and posts a navigation event. The event's data, cast to
 * SearchResultItemAvailability, is handed to AvailabilityViewModel.onStartup as the fragment would
 * receive it. The logged-out branch is checked before the logged-in one, because logging in
 * through LoginViewModel is what turns the availability view model's isLoggedIn to true.
 */
package velsanix.mobile.viewmodel.availability

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.discover.availability.AvailabilityFragment
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel
import velsanix.mobile.viewmodel.login.LoginViewModel

/**
 * Availability by library and copy, reached from item details as the app reaches it, through
 * the app's Koin and the stand-in server: logged out it offers the login sheet; signed in, a copy's
 * hold goes to the hold sheet with the title and its availability.
 */
@RunWith(RobolectricTestRunner::class)
class AvailabilityViewModelTest {

    @get:Rule
    val app = TestApp()

    @Test
    fun librariesAndCopiesThenLoginBeforeAHold() {
        val result = runBlocking { app.get<SearchRepository>().search("frankenstein").getOrThrow().results.single() }
        val details = app.get<ItemDetailsViewModel>().apply { onStartup(result, null, null) }
        await { details.itemAvailability.value != null }
        details.onViewAvailabilityClick(details.itemAvailability.value!!)
        await { details.navigateToFragment.value?.dest == AvailabilityFragment::class }

        val vm = app.get<AvailabilityViewModel>()
        vm.onStartup(details.navigateToFragment.value!!.data as SearchResultItemAvailability)
        await { vm.itemAvailability.value != null }
        val libraries = vm.itemAvailability.value!!.physicalLibraries
        // Libraries and their copies are compared in order, so a change in the server's ordering
        // fails this check as well as a change in content.
        assertEquals(
            listOf("Eastside Branch" to listOf("31001000801"), "North Branch" to listOf("31001000802")),
            libraries.map { library -> library.name to library.libraryCopies.map { it.barcode } }
        )

        assertFalse(vm.isLoggedIn.value)
        var loginSheet = false
        vm.openLoginSheet.observeForever { loginSheet = true }
        vm.onLoginClick()
        await { loginSheet }

        app.get<LoginViewModel>().login(LoginCredentials("21000000001", "1234"))
        await { vm.isLoggedIn.value }
        // By the list just asserted, index 1 is North Branch, which holds exactly one copy, so
        // single() cannot throw here.
        val copy = libraries[1].libraryCopies.single()
        vm.onPlaceHoldClick(copy)
        await { vm.onPlaceHold.value != null }
        // The hold event must carry the original search result, the availability as the view model
        // holds it, and the chosen copy, compared by equality.
        assertEquals(PlacePhysicalHoldDetails(result, vm.itemAvailability.value, copy), vm.onPlaceHold.value)
    }
}
