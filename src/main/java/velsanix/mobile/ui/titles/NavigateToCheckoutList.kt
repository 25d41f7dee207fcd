/*
 * Index-taking callback that ignores its index and always navigates to the full checkout list.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

class NavigateToCheckoutList(private val titlesViewModel: TitlesViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        titlesViewModel.navigateToCheckoutList()
    }
}
