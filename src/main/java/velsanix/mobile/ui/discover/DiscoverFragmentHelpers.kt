package velsanix.mobile.ui.discover

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.model.WebViewData

/**
 * The activity that hosts the fragment.
 */
fun Fragment.findMainActivity(): MainActivity = requireActivity() as MainActivity

/**
 * The search barcode scanner as seen from the fragment that wants a code. The code read comes back
 * through the activity's BarcodeScannerViewModel.
 */
class SearchScanner(private val fragment: Fragment) {

    /**
     * Asks the scanner for a result: opens the scanner screen for the scan request.
     */
    fun requestScan(request: Unit) = fragment.findNavController().navigate(R.id.navigation_search_barcode)
}

fun Fragment.findScanner(): SearchScanner = SearchScanner(this)

/**
 * Answers a request to show a web page with the web view sheet.
 */
class WebViewResponse(private val fragment: BindingFragment<*, *>) {

    fun showWebView(webViewData: WebViewData) = fragment.openWebView(webViewData)
}

fun BindingFragment<*, *>.findWebViewResponse(): WebViewResponse = WebViewResponse(this)
