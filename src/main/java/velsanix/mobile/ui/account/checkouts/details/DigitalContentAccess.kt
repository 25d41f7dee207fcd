package velsanix.mobile.ui.account.checkouts.details

import velsanix.mobile.viewmodel.account.CheckoutDetailViewModel

/**
 * Click callback that passes the captured URL to accessDigitalContentClick.
 */
internal class DigitalContentAccess(
    private val checkoutDetailViewModel: CheckoutDetailViewModel,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        checkoutDetailViewModel.accessDigitalContentClick(url)
    }
}
