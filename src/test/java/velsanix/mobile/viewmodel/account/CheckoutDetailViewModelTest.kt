/*
 * Each test signs in through TestApp.login, reads checkouts with the app's ProfileRepository and
 * opens CheckoutDetailViewModel on one of them with onStartup. Renewals, returns and opening
 * content reach the view model asynchronously, so the outcome is polled with await until a flag,
 * failure state or observed LiveData value appears. The stub server keeps its state for the whole
 * run, so a renewal or return made here stays on patron 21000000002's data for later tests.
 */
package velsanix.mobile.viewmodel.account

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.states.CheckoutsState
import velsanix.mobile.testing.TestApp

/**
 * Checkout details through the app's Koin and the stand-in server, signed in as patron
 * 21000000002: a renewal moves the due date and one with no renewals left is refused; a digital
 * checkout opens its content and is returned, while a physical one cannot be returned here.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutDetailViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Read from the server at each call, so it serves both to pick the checkout and to confirm a
     * return afterwards.
     */
    private fun checkouts(physical: Boolean): List<Checkout> = runBlocking {
        val repository = app.get<ProfileRepository>()
        (if (physical) repository.getPhysicalCheckouts() else repository.getDigitalCheckouts()).getOrThrow()
    }

    /**
     * onStartup gives the view model its checkout before any check.
     */
    private fun detailsOf(checkout: Checkout) = app.get<CheckoutDetailViewModel>().apply { onStartup(checkout) }

    @Test
    fun renewalMovesTheDueDateUntilNoneAreLeft() {
        app.login("21000000002", "5678")
        // C4 starts with exactly one renewal left, so the first renewal succeeds and the second is
        // refused.
        val before = checkouts(physical = true).first { it.key == "C4" }
        assertEquals(1, before.renewalsRemaining)
        val vm = detailsOf(before)
        assertTrue(vm.canRenew())

        // onRenewClick only asks for confirmation; confirmRenew sends the renewal.
        vm.onRenewClick()
        assertTrue(vm.showRenewConfirmation.value)
        vm.confirmRenew()
        await { vm.showRenewSuccess.value }
        assertTrue(vm.checkout.value!!.dueDate.isAfter(before.dueDate))
        assertEquals(0, vm.checkout.value!!.renewalsRemaining)
        assertFalse(vm.canRenew())
        // The shared CheckoutsState flag tells the list screen to load again.
        assertTrue(app.get<CheckoutsState>().reloadList)

        // The server refuses a renewal once none are left.
        vm.closeRenewSuccess()
        // Called again directly, without a new confirmation, after the only renewal was used.
        vm.confirmRenew()
        await { vm.failureState.value == FailureState.RenewError }
        vm.closeFailure()
        assertEquals(FailureState.Hidden, vm.failureState.value)
    }

    @Test
    fun digitalCheckoutOpensItsContentAndIsReturned() {
        app.login("21000000002", "5678")
        app.get<AppPrefs>().loginCredentials = LoginCredentials("21000000002", "5678")
        // A digital checkout is made first so there is one to open and return; it is found by the
        // item id in its accessUrl.
        runBlocking { app.get<SearchRepository>().checkoutDigitalItem("/digital/checkout/erc-2006/EPUB").getOrThrow() }
        val checkout = checkouts(physical = false).first { it.accessUrl?.contains("erc-2006") == true }
        val vm = detailsOf(checkout)
        assertTrue(vm.canReturn())

        var opened: Intent? = null
        vm.onUserIntent.observeForever { opened = it }
        // The content opens as an ACTION_VIEW intent whose data is the checkout's accessUrl.
        vm.accessDigitalContentClick(checkout.accessUrl!!)
        await { opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals(checkout.accessUrl, opened!!.dataString)

        var closed = false
        // The screen closes through onBackPress once the return has gone through.
        vm.onBackPress.observeForever { closed = true }
        vm.onReturnClick()
        vm.confirmReturn()
        await { closed }
        assertTrue(app.get<CheckoutsState>().reloadList)
        // Read again from the server: the returned checkout is gone from the digital list.
        assertTrue(checkouts(physical = false).none { it.key == checkout.key })
    }

    @Test
    fun physicalCheckoutIsNotReturnedHere() {
        app.login("21000000002", "5678")
        // C4 is physical, so canReturn is false; confirmReturn is still called and must end in
        // ReturnError.
        val vm = detailsOf(checkouts(physical = true).first { it.key == "C4" })
        assertFalse(vm.canReturn())
        vm.confirmReturn()
        await { vm.failureState.value == FailureState.ReturnError }
    }
}
