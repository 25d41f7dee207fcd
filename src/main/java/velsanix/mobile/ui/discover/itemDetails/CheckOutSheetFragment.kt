package velsanix.mobile.ui.discover.itemDetails

import androidx.compose.runtime.Composable
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.viewmodel.discover.checkout.CheckoutViewModel

/**
 * The checkout sheet of a digital title (the sheet's argument).
 */
class CheckOutSheetFragment : BaseBottomSheetFragment<SearchResultItemAvailability>() {

    private val checkoutViewModel: CheckoutViewModel by viewModel()

    override fun setupViewModels(args: SearchResultItemAvailability?) {
        checkoutViewModel.onStartup(args)

        // Observers are bound to the sheet's view, so they end with it.
        checkoutViewModel.closeSheet.observe(viewLifecycleOwner) {
            dismiss()
        }
        checkoutViewModel.navigateToFragment.observe(viewLifecycleOwner) {
            navigate(it)
        }
        checkoutViewModel.onUserIntent.observe(viewLifecycleOwner) {
            startActivity(it)
        }
    }

    @Composable
    override fun SheetContent() {
        CheckoutSheet(checkoutViewModel)
    }
}
