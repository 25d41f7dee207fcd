/*
 * Function object that, when invoked, asks the TitlesViewModel to fetch the checkout list again.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

/**
 * This will fetch checkoutList updates
 */
internal class RefreshCheckoutsAction(
    private val titlesViewModel: TitlesViewModel
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.getCheckoutList()
    }
}
