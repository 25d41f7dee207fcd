/*
 * Shows a bottom sheet for a digital hold, driven by one Koin-provided view model that gets the
 * sheet's argument, supplies the composed content, and triggers dismissal or navigation through
 * observed events.
 */
package velsanix.mobile.ui.discover.hold

import androidx.compose.runtime.Composable
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.viewmodel.discover.hold.PlaceDigitalHoldViewModel

class PlaceDigitalHoldSheetFragment : BaseBottomSheetFragment<SearchResultItemAvailability>() {
    
    private val placeDigitalHoldViewModel: PlaceDigitalHoldViewModel by viewModel()
    
    override fun setupViewModels(args: SearchResultItemAvailability?) {
        // The argument is nullable and passed through unchanged, so the view model must handle
        // null.
        placeDigitalHoldViewModel.onStartup(args)
        
        // Observers are bound to viewLifecycleOwner, so they stop when the sheet's view is
        // destroyed.
        placeDigitalHoldViewModel.closeHoldSheet.observe(viewLifecycleOwner) {
            dismiss()
        }
        
        placeDigitalHoldViewModel.navigateToFragment.observe(viewLifecycleOwner) {
            navigate(it)
        }
    }
    
    @Composable
    override fun SheetContent() {
        DigitalHoldSheet(placeDigitalHoldViewModel)
    }
}
