/*
 * Click handler bound to one hold at construction, which it passes to the view model's
 * navigateToHold when invoked.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.viewmodel.titles.TitlesViewModel

internal class NavigateToHold(
    private val titlesViewModel: TitlesViewModel,
    private val hold: AccountHold
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.navigateToHold(hold)
    }
}
