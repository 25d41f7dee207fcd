package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Stateless semantics block for the checkout details screen that sets no properties when invoked.
 */
internal object CheckoutDetailsEmptySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    }
}
