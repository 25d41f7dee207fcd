/*
 * Retry handler that the failure notice uses for digital holds; it calls getHoldsByType with true.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

internal class RetryDigitalHolds(
    private val titlesViewModel: TitlesViewModel
) : () -> Unit {
    override fun invoke() {
        titlesViewModel.getHoldsByType(true)
    }
}
