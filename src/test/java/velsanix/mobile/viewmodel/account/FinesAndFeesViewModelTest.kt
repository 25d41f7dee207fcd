package velsanix.mobile.viewmodel.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.model.account.AccountSummaryFees
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.BaseViewModel.LoadState

/**
 * Fines and fees through the app's Koin and the stand-in server: a null or 0.0 total counts
 * as paid in full; the fines are read from the server, and without a total from the summary it is
 * added up from them.
 */
@RunWith(RobolectricTestRunner::class)
class FinesAndFeesViewModelTest {

    @get:Rule
    val app = TestApp()

    @Test
    fun nullOrZeroTotalCountsAsPaidInFull() {
        app.login("21000000001", "1234")
        val vm = app.get<FinesAndFeesViewModel>()
        vm.onStartup(AccountSummaryFees(null, "USD", 0))
        assertTrue(vm.isFeesPaidFull)
        vm.onStartup(AccountSummaryFees(0.0, "USD", 0))
        assertTrue(vm.isFeesPaidFull)
        vm.onStartup(AccountSummaryFees(2.5, "USD", 1))
        assertFalse(vm.isFeesPaidFull)
        // An unknown currency formats to nothing rather than failing.
        vm.onStartup(AccountSummaryFees(2.5, "???", 1))
        assertEquals("", vm.totalText)
        await { vm.loadState.value is LoadState.Loaded }
    }

    @Test
    fun finesAreReadAndTotalledWithoutASummary() {
        app.login("21000000001", "1234")
        val vm = app.get<FinesAndFeesViewModel>()
        vm.onStartup(null)
        await { vm.loadState.value is LoadState.Loaded }
        assertEquals(
            listOf("Overdue fine: Great expectations" to 1.25, "Damaged item: Emma" to 4.0),
            vm.blocks.value.map { it.name to it.amount }
        )
        assertEquals(5.25, vm.fees.value!!.fees!!, 0.001)
        assertEquals("USD", vm.fees.value!!.currency)
        assertFalse(vm.isFeesPaidFull)
        assertTrue(vm.totalText.contains("5.25"))
    }

    @Test
    fun failedReadShowsTheError() {
        // Not signed in: the server refuses the patron's fines.
        val vm = app.get<FinesAndFeesViewModel>()
        vm.onStartup(null)
        await { vm.loadState.value is LoadState.Error }
        assertTrue(vm.isFeesPaidFull)
    }
}
