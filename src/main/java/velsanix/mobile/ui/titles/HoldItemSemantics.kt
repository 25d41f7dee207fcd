/*
 * Semantics for one hold row. It passes the title of the hold given at construction to the
 * description helper and marks the row with the button role.
 */
package velsanix.mobile.ui.titles

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.model.account.AccountHold

internal class HoldItemSemantics(
    private val hold: AccountHold
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.description(hold.title)
        semantics.role = Role.Button
    }
}
