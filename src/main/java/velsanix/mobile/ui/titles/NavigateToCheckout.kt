/*
 * Click action bound to one checkout; invoking it asks the view model to navigate to that
 * checkout's detail.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.model.account.Checkout
import velsanix.mobile.viewmodel.titles.TitlesViewModel

class NavigateToCheckout(
    private val titlesViewModel: TitlesViewModel,
    private val checkout: Checkout
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.navigateToCheckout(checkout)
    }
}
