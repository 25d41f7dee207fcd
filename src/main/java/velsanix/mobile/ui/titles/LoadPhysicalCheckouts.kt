/*
 * Retry action for physical checkouts that calls getCheckoutsByType with false, the counterpart of
 * the digital loader.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.viewmodel.titles.TitlesViewModel

class LoadPhysicalCheckouts(private val titlesViewModel: TitlesViewModel) : () -> Unit {
    override fun invoke() {
        titlesViewModel.getCheckoutsByType(false)
    }
}
