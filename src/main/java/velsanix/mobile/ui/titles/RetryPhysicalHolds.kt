/*
 * Retry handler that the failure notice uses for physical holds; it calls getHoldsByType with
 * false.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

internal class RetryPhysicalHolds(
    private val titlesViewModel: TitlesViewModel
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.getHoldsByType(false)
    }
}
