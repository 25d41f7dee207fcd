/*
 * Semantics block that gives the checkout details screen an accessibility description built from
 * the common_screen_label string resource and the captured screen label.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description

internal class CheckoutDetailsScreenLabel(private val screenLabel: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        semanticsPropertyReceiver.description(R.string.common_screen_label, screenLabel)
    }
}
