/*
 * Shows the place-hold screen as a bottom sheet backed by a physical-holds view model.
 * setupViewModels hands the sheet's arguments to onStartup, then watches two events: closeSheet
 * just dismisses, while navigateToFragment dismisses and then navigates.
 */
package velsanix.mobile.ui.account.holds.placehold

import androidx.compose.runtime.Composable
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.viewmodel.account.PlacePhysicalHoldsViewModel

class PlacePhysicalHoldSheetFragment:
	BaseBottomSheetFragment<PlacePhysicalHoldDetails>() {

	private val placePhysicalHoldsViewModel: PlacePhysicalHoldsViewModel by viewModel()

	@Composable
	override fun SheetContent() =
		PlaceHoldViewContainer( placePhysicalHoldsViewModel )

	override fun setupViewModels(
		args: PlacePhysicalHoldDetails?,
	) {
		placePhysicalHoldsViewModel.onStartup( args )

		placePhysicalHoldsViewModel.closeSheet.observe( viewLifecycleOwner )  {
			dismiss()
		}

		// Dismissal comes before navigate so the sheet is gone before the destination opens.
		placePhysicalHoldsViewModel.navigateToFragment.observe( viewLifecycleOwner ) { destination: NavigateToFragment<*, *> ->
			dismiss()
			navigate( destination )
		}

	}

}
