/*
 * Action that reloads the holds by calling the view model's getHoldList on each invocation.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

class RefreshHoldList(private val titlesViewModel: TitlesViewModel) : () -> Unit {
    override fun invoke() {
        titlesViewModel.getHoldList()
    }
}
