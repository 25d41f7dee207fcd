/*
 * Handler that takes an index and calls the view model's navigateToHoldList, whatever the index
 * is.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

internal class NavigateToHoldList(
    private val titlesViewModel: TitlesViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        titlesViewModel.navigateToHoldList()
    }
}
