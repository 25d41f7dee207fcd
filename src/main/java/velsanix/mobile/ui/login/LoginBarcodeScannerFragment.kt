package velsanix.mobile.ui.login

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.barcodeScanner.ScannerTypes

/**
 * Sheet over the login sheet that scans the library card; the code read goes to the login form
 * through the activity's BarcodeScannerViewModel, and the sheet closes.
 */
class LoginBarcodeScannerFragment : BaseBottomSheetFragment<Unit>(isDraggable = false) {

    private val barcodeScannerViewModel: BarcodeScannerViewModel by activityViewModel()

    @Composable
    override fun SheetContent() {
        val height = LocalConfiguration.current.screenHeightDp * 0.9F
        BarcodeScannerView(
            scannerType = ScannerTypes.LOGIN,
            lifecycleOwner = viewLifecycleOwner,
            modifier = Modifier.height(height.dp),
            onBarcodeScanned = { code ->
                barcodeScannerViewModel.setResult(code)
                dismiss()
            },
            onClose = { dismiss() }
        )
    }
}
