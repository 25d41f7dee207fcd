/*
 * Robolectric tests that log patron 21000000003 in, run onStartup on a TitlesViewModel and record
 * what its checkouts and holds LiveData post, then check fees, titles and the LoadState of each
 * source. signedIn either takes the view model from the app or builds one around a given
 * ProfileRepository. The second test passes an AlteredProfile with digitalDown set, so the digital
 * checkouts and holds end in LoadState.Error while the other items still arrive.
 */
package velsanix.mobile.viewmodel.titles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.account.AlteredProfile
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.account.login
import velsanix.mobile.viewmodel.titles.TitlesViewModel.TitleResources

/** Fees, checkouts and holds of patron 21000000003; a failed source keeps the loaded items. */
@RunWith(RobolectricTestRunner::class)
class TitlesViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Written only by the observers that signedIn adds, so they stay null until the view model
     * posts; the await conditions depend on that.
     */
    private var checkouts: List<Checkout>? = null
    private var holds: List<AccountHold>? = null

    private fun signedIn(profile: ProfileRepository? = null): TitlesViewModel {
        app.login("21000000003", "2468")
        app.get<PatronState>().isLoggedIn().value = true
        // With a profile, only the repository argument is replaced and the other constructor
        // arguments come from the app; without one, the app's own TitlesViewModel is used.
        val vm = profile?.let { TitlesViewModel(app.context, app.get(), it, app.get(), app.get()) } ?: app.get()
        // observeForever keeps the LiveData active without a lifecycle owner, so every posted list
        // reaches the fields.
        vm.checkouts.observeForever { checkouts = it }
        vm.holds.observeForever { holds = it }
        return vm
    }

    @Test
    fun titlesShowFeesCheckoutsAndHolds() {
        val vm = signedIn()
        vm.onStartup()
        // All three values are awaited, because fees, checkouts and holds arrive separately.
        await { checkouts != null && holds != null && vm.patronFees.value != null }
        assertEquals(0.75, vm.patronFees.value!!.fees!!, 0.001)
        assertEquals(listOf("Frankenstein, or, The modern Prometheus", "Treasure Island"), checkouts!!.map { it.title })
        assertEquals(listOf("Alice's adventures in Wonderland", "Walden, or, Life in the woods"), holds!!.map { it.title })
    }

    @Test
    fun partialFailureKeepsTheLoadedItemsAndRetriesTheFailedSource() {
        val profile = AlteredProfile(app.get()).apply { digitalDown = true }
        val vm = signedIn(profile)
        vm.onStartup()
        await { checkouts != null && holds != null }
        // With digitalDown set, Treasure Island is missing from checkouts and Alice from holds, so
        // those two come from the digital sources.
        assertEquals(listOf("Frankenstein, or, The modern Prometheus"), checkouts!!.map { it.title })
        assertEquals(listOf("Walden, or, Life in the woods"), holds!!.map { it.title })
        await { vm.loadingResources[TitleResources.DigitalHolds.name] is LoadState.Error }
        assertTrue(vm.loadingResources[TitleResources.DigitalCheckouts.name] is LoadState.Error)

        // Only the digital checkouts are asked for again; the list grows from one to two, keeping
        // Frankenstein at index 0 and putting Treasure Island at index 1.
        profile.digitalDown = false
        vm.getCheckoutsByType(getDigital = true)
        await { vm.loadingResources[TitleResources.DigitalCheckouts.name] is LoadState.Loaded && checkouts!!.size == 2 }
        assertEquals("Treasure Island", checkouts!![1].title)
    }
}
