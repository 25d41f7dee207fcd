/*
 * Opens HoldsViewModel through Screen, which observes its holds and loadingState LiveData, calls
 * onStartup(null) and waits for a list or an error. The empty case uses patron 21000000004; the
 * failing case wraps ProfileRepository in AlteredProfile with its digital lists failing and builds
 * the view model by hand with its other dependencies from Koin.
 */
package velsanix.mobile.viewmodel.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.BaseViewModel.LoadState

/** The holds lists; none is empty, a failed source is an error only with nothing else to show. */
@RunWith(RobolectricTestRunner::class)
class HoldsViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Observes and starts on construction and keeps the last values seen, so each view model has
     * its own fields.
     */
    private class Screen(val vm: HoldsViewModel) {
        var holds: List<AccountHold>? = null
        var state: LoadState? = null

        init {
            vm.holds.observeForever { holds = it }
            vm.loadingState.observeForever { state = it }
            vm.onStartup(null)
            // Returns at the first list or error, at most ten seconds later.
            await { holds != null || state is LoadState.Error }
        }
    }

    @Test
    fun physicalHoldsFirstThenDigital() {
        app.login("21000000003", "2468")
        val screen = Screen(app.get())
        assertEquals(listOf("Walden, or, Life in the woods"), screen.holds!!.map { it.title })
        // Physical holds are shown first; showDigitalHolds(true) switches to the digital ones.
        assertTrue(screen.vm.holdsToggle.value)
        screen.vm.showDigitalHolds(true)
        await { screen.holds!!.map { it.title } == listOf("Alice's adventures in Wonderland") }
        // The one digital hold is available.
        assertTrue(screen.holds!!.single().available == true)
    }

    @Test
    fun noHoldsIsEmptyAndAFailedSourceWithNothingElseIsAnError() {
        app.login("21000000004", "1357")
        val empty = Screen(app.get())
        assertEquals(emptyList<AccountHold>(), empty.holds)
        assertFalse(empty.state is LoadState.Error)
        assertFalse(empty.vm.holdsToggle.value)

        val profile = AlteredProfile(app.get()).apply { digitalDown = true }
        // The digital source fails and this patron has no physical holds, so the view model
        // reports an error.
        val failed = Screen(HoldsViewModel(app.context, profile, app.get(), app.get(), app.get()))
        assertTrue(failed.state is LoadState.Error)
        assertFalse(failed.vm.holdsToggle.value)
    }
}
