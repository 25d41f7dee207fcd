package velsanix.mobile.ui.account.checkouts.details

import velsanix.mobile.viewmodel.account.CheckoutDetailViewModel

/**
 * Click callback that passes the captured text to accessDigitalContentClick.
 */
internal class DigitalContentAccess(
    private val checkoutDetailViewModel: CheckoutDetailViewModel,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        checkoutDetailViewModel.accessDigitalContentClick(text)
    }
}
