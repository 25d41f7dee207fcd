/*
 * Opens CheckoutsViewModel through started, which observes its checkouts and loadingState LiveData
 * into the list and state fields, calls onStartup(null) and waits until a list or an error
 * arrives. A failing digital source or missing overdue flags come from AlteredProfile, wrapped
 * into a view model built by hand with its other dependencies from Koin. The overdue test renders
 * CheckoutItemsView in a Compose test and counts nodes by their state description.
 */
package velsanix.mobile.viewmodel.account

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.runAndroidComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.R
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.account.checkouts.CheckoutItemsView
import velsanix.mobile.viewmodel.BaseViewModel.LoadState

/** The checkouts lists of patron 21000000003; without an overdue flag, a passed due date is overdue. */
@RunWith(RobolectricTestRunner::class)
class CheckoutsViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Written by the observers that started registers; each test reads them after started returns.
     */
    private var list: List<Checkout>? = null
    private var state: LoadState? = null

    private fun started(vm: CheckoutsViewModel = app.get()) = vm.apply {
        // Cleared so the wait stops on the new view model's list and not one left from an earlier
        // start; state is not cleared here, so a test that needs that clears it itself.
        list = null
        checkouts.observeForever { list = it }
        loadingState.observeForever { state = it }
        onStartup(null)
        // Returns at the first list or error, at most ten seconds later.
        await { list != null || state is LoadState.Error }
    }

    /**
     * Fails if no list has arrived.
     */
    private val titles get() = list!!.map { it.title }

    @Test
    fun physicalCheckoutsFirstThenDigital() {
        app.login("21000000003", "2468")
        val vm = started()
        assertEquals(listOf("Frankenstein, or, The modern Prometheus"), titles)
        // Physical checkouts are shown first; showDigitalCheckouts(true) switches to the digital
        // ones.
        assertTrue(vm.checkoutsToggle.value)
        vm.showDigitalCheckouts(true)
        await { titles == listOf("Treasure Island") }
    }

    @Test
    fun noneIsEmptyAndAFailedSourceWithNothingElseIsAnError() {
        app.login("21000000004", "1357")
        val empty = started()
        assertEquals(emptyList<Checkout>(), list)
        // Patron 21000000004 has no checkouts.
        assertFalse(empty.checkoutsToggle.value)

        val profile = AlteredProfile(app.get()).apply { digitalDown = true }
        // Cleared so only the failing view model's state is seen.
        state = null
        // The digital source fails and this patron has no physical checkouts, so the view model
        // has nothing to show and reports an error.
        started(CheckoutsViewModel(app.context, profile, app.get(), app.get(), app.get()))
        assertTrue(state is LoadState.Error)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun withoutAnOverdueFlagThePassedDueDateMakesItOverdue() {
        app.login("21000000003", "2468")
        val profile = AlteredProfile(app.get()).apply { dropOverdueFlags = true }
        val vm = started(CheckoutsViewModel(app.context, profile, app.get(), app.get(), app.get()))
        // Matches nodes whose state description is the localized label.
        fun labelled(id: Int) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, app.context.getString(id))
        // Registers ComponentActivity with the package manager so runAndroidComposeUiTest can
        // launch it under Robolectric.
        shadowOf(app.context.packageManager).addActivityIfNotPresent(ComponentName(app.context, ComponentActivity::class.java))
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { CheckoutItemsView(vm) {} }
            waitUntil(timeoutMillis = 10_000) {
                // With its overdue flag dropped, the one physical checkout still shows as overdue;
                // the true argument searches the unmerged semantics tree.
                onAllNodes(labelled(R.string.checkouts_details_label_overdue), true).fetchSemanticsNodes().size == 1
            }
            vm.showDigitalCheckouts(true)
            waitUntil(timeoutMillis = 10_000) {
                // The digital checkout shows its due date label instead of the overdue one.
                onAllNodes(labelled(R.string.checkouts_details_label_due_date), true).fetchSemanticsNodes().size == 1
            }
        }
    }
}
