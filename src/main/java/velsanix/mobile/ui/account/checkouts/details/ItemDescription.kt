/*
 * Semantics block that sets a checkout item's accessibility description to the captured text
 * through the project's description helper.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import velsanix.mobile.androidwrappers.description

internal class ItemDescription(private val text: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        semanticsPropertyReceiver.description(text)
    }
}
