/*
 * Callback that captures a CheckoutDetailViewModel and calls its onDismiss on every invocation.
 */
package velsanix.mobile.ui.account.checkouts.details

import velsanix.mobile.viewmodel.account.CheckoutDetailViewModel

internal class CheckoutDetailsDismiss(
    private val checkoutDetailViewModel: CheckoutDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        checkoutDetailViewModel.onDismiss()
    }
}
