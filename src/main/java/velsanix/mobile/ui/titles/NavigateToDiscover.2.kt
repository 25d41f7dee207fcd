package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

/**
 * Zero-argument callback that sends navigation to discover through the view model.
 */
class NavigateToDiscover(private val titlesViewModel: TitlesViewModel) : () -> Unit {
    override fun invoke() {
        titlesViewModel.navigateToDiscover()
    }
}
