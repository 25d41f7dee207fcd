/*
 * Click handler that calls the titles view model's navigateToDiscover when invoked.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

class NavigateToDiscover(
    private val titlesViewModel: TitlesViewModel
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.navigateToDiscover()
    }
}
