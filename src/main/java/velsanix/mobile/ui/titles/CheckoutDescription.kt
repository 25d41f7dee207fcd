/*
 * Semantics block for a checkout item: it hands the checkout's title to the description wrapper
 * and sets the Button role for accessibility services.
 */
package velsanix.mobile.ui.titles

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.model.account.Checkout

class CheckoutDescription(private val checkout: Checkout) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.description(checkout.title)
        semantics.role = Role.Button
    }
}
