/*
 * Bottom sheet that shows PatronBarcodeSheet. setupViewModels passes the Painter argument to the
 * view model's onStartup, then dismisses the sheet each time onCloseSheet emits.
 */
package velsanix.mobile.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.ui.account.barcode.PatronBarcodeSheet
import velsanix.mobile.viewmodel.account.PatronBarcodeViewModel

/**
 * Sheet showing the digital library card full size; its argument is the barcode the account
 * screen drew.
 */
class BarcodeSheetFragment : BaseBottomSheetFragment<Painter>() {

    private val patronBarcodeViewModel: PatronBarcodeViewModel by viewModel()

    @Composable
    override fun SheetContent() {
        PatronBarcodeSheet(patronBarcodeViewModel)
    }

    /**
     * args may be null; it goes to onStartup unchanged.
     */
    override fun setupViewModels(args: Painter?) {
        patronBarcodeViewModel.onStartup(args)
        patronBarcodeViewModel.onCloseSheet.observe(viewLifecycleOwner) {
            dismiss()
        }
    }
}
