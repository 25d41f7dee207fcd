/*
 * Click handler that calls the titles view model's navigateToFinesScreen when invoked.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

internal class NavigateToFines(
    private val titlesViewModel: TitlesViewModel
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.navigateToFinesScreen()
    }
}
