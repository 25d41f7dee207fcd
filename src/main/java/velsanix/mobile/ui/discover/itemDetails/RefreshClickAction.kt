/*
 * A callable object that forwards each invocation to ItemDetailsViewModel.onRefreshClick, for use
 * wherever a no-argument callback is expected.
 */
package velsanix.mobile.ui.discover.itemDetails

import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel

private class RefreshClickAction(
    private val itemDetailsViewModel: ItemDetailsViewModel,
) : () -> Unit {
    override fun invoke() = itemDetailsViewModel.onRefreshClick()
}
