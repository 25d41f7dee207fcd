/*
 * Retry action for digital checkouts that calls getCheckoutsByType with true, matching the digital
 * branch.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

class LoadDigitalCheckouts(private val titlesViewModel: TitlesViewModel) : () -> Unit {
    override fun invoke() {
        titlesViewModel.getCheckoutsByType(true)
    }
}
