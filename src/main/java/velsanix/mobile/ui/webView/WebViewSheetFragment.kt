/*
 * Bottom sheet hosting a web view screen. setupViewModels receives optional WebViewData, starts
 * the view model with it and wires its events, and SheetContent renders WebViewSheet.
 */
package velsanix.mobile.ui.webView

import androidx.compose.runtime.Composable
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.model.WebViewData
import velsanix.mobile.viewmodel.webView.WebViewViewModel

class WebViewSheetFragment : BaseBottomSheetFragment<WebViewData>() {

    private val webViewViewModel: WebViewViewModel by viewModel()

    override fun setupViewModels(args: WebViewData?) {
        webViewViewModel.onStartup(args)
        // These observers are bound to viewLifecycleOwner, so they stop with the view. A
        // closeSheet event dismisses the sheet, and an onUserIntent event passes its value to
        // startActivity.
        webViewViewModel.closeSheet.observe(viewLifecycleOwner) {
            dismiss()
        }
        webViewViewModel.onUserIntent.observe(viewLifecycleOwner) {
            startActivity(it)
        }
    }

    @Composable
    override fun SheetContent() {
        WebViewSheet(webViewViewModel = webViewViewModel)
    }
}
