/*
 * Shows the scanner full screen in search mode. It hands the code it reads to the activity-scoped
 * BarcodeScannerViewModel before popping back, so the screen underneath, which shares that view
 * model, finds the code on return. Closing pops back without a result.
 */
package velsanix.mobile.ui.barcodeScanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.navigation.fragment.findNavController
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.login.BarcodeScannerView
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.barcodeScanner.ScannerTypes

/**
 * Scans an ISBN or UPC for a catalogue search. The code read goes back to Discover through the
 * activity's BarcodeScannerViewModel, and the scanner closes.
 */
class BarcodeScannerFragment : BindingFragment<GenericComposeFragmentBinding, Unit>() {

    /**
     * Scoped to the activity, so the result set here outlives this fragment once it is popped.
     */
    private val barcodeScannerViewModel: BarcodeScannerViewModel by activityViewModel()

    override fun navigationId(): Int = R.id.navigation_search_barcode
    override fun navigationTab(): NavigationItem = NavigationItem.Discover

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // inflate keeps the binding for withBinding in onViewCreated, and its root becomes the
        // fragment's view.
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                // viewLifecycleOwner ties the scanner to the fragment view's lifecycle, which ends
                // on popBackStack. The result is set before the pop so it is already in place when
                // the previous screen resumes.
                BarcodeScannerView(
                    scannerType = ScannerTypes.SEARCH,
                    lifecycleOwner = viewLifecycleOwner,
                    modifier = Modifier.fillMaxSize(),
                    onBarcodeScanned = { code ->
                        barcodeScannerViewModel.setResult(code)
                        findNavController().popBackStack()
                    },
                    onClose = { findNavController().popBackStack() }
                )
            }
        }
    }
}
