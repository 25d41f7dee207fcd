/*
 * Stateless semantics block for a checkout detail row that sets no properties, leaving the
 * receiver unchanged.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object CheckoutDetailRowEmptySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    }
}
