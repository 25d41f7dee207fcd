package velsanix.mobile.viewmodel.account

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.states.InstitutionState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.account.holds.HoldsFragment
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.login.LoginViewModel

/**
 * Placing a physical hold through the app's Koin and the stand-in server, patron
 * 21000000001 signed in through the login view model: a copy's hold is picked up at the copy's
 * library and shows in the patron's holds; Submit waits for a pickup location and, for a title in
 * volumes, a volume; without a network the sheet shows a temporary error.
 */
@RunWith(RobolectricTestRunner::class)
class PlacePhysicalHoldsViewModelTest {

    @get:Rule
    val app = TestApp()

    private val search get() = app.get<SearchRepository>()

    private fun signIn() {
        app.get<LoginViewModel>().login(LoginCredentials("21000000001", "1234"))
        await { app.get<InstitutionState>().pickupLocations.isNotEmpty() }
    }

    /** The hold sheet as it opens for [query]'s one result (and [barcode]'s copy, if given). */
    private fun sheetFor(query: String, barcode: String? = null): PlacePhysicalHoldsViewModel {
        val (result, availability) = runBlocking {
            val result: SearchResult = search.search(query).getOrThrow().results.single()
            result to search.getPhysicalItemAvailability(result.catalogingKey!!, null, null).getOrThrow()
        }
        val copy = availability.physicalLibraries.flatMap { it.libraryCopies }.firstOrNull { it.barcode == barcode }
        return app.get<PlacePhysicalHoldsViewModel>().apply {
            onStartup(PlacePhysicalHoldDetails(result, availability, copy))
            await { submitEnabled.value != null }
        }
    }

    @Test
    fun copyHoldAtTheCopysLibraryShowsInThePatronsHolds() {
        signIn()
        val vm = sheetFor("frankenstein", "31001000802")
        assertEquals("North Branch", vm.selectedPickupLocation.value)
        assertTrue(vm.submitEnabled.value!!)
        vm.onSubmit()
        await { vm.loadingState.value is LoadState.Loaded }

        val holds = runBlocking { app.get<ProfileRepository>().getPhysicalHolds().getOrThrow() }
        assertEquals("North Branch", holds.single { it.title.startsWith("Frankenstein") }.pickupLocation)
        vm.onManageHoldsSelected()
        await { vm.navigateToFragment.value?.dest == HoldsFragment::class }
    }

    @Test
    fun submitWaitsForAPickupLocationAndAVolumeAndOfflineShowsATemporaryError() {
        // Opened before the new session's pickup locations have arrived: none is chosen.
        val early = sheetFor("frankenstein")
        assertFalse(early.submitEnabled.value!!)
        // A copy's sheet too, rather than failing.
        assertEquals("", sheetFor("frankenstein", "31001000802").selectedPickupLocation.value)
        signIn()
        early.onPickupLocationSelected("Central Library")
        await { early.submitEnabled.value == true }

        // A title in volumes needs one as well.
        val vm = sheetFor("birds")
        assertEquals("Central Library", vm.selectedPickupLocation.value)
        assertFalse(vm.submitEnabled.value!!)
        vm.onVolumeSelected("v.3")
        await { vm.submitEnabled.value == true }

        val connectivity = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        var temporaryError = false
        vm.temporaryError.observeForever { temporaryError = it != null }
        vm.onSubmit()
        await { temporaryError && vm.loadingState.value is LoadState.None }
    }
}
