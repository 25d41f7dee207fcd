/*
 * Stateless semantics block that marks a checkout detail row as a button for accessibility
 * services.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

internal object CheckoutDetailRowButtonRole : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        // Role.Button makes screen readers announce the row as a button.
        semanticsPropertyReceiver.role = Role.Button
    }
}
