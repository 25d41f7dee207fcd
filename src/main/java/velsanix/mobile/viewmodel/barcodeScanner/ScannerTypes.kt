package velsanix.mobile.viewmodel.barcodeScanner

import com.google.mlkit.vision.barcode.common.Barcode
import velsanix.mobile.R

/**
 * What a scanner reads: a library card at login, or an ISBN/UPC for a catalogue search. Each type
 * names the barcode formats it looks for and the prompt shown over the scanner.
 */
enum class ScannerTypes(val barcodeFormats: List<Int>, val prompt: Int) {
    LOGIN(
        listOf(Barcode.FORMAT_CODABAR, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_128),
        R.string.login_barcode_scanner_prompt
    ),
    SEARCH(
        listOf(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E),
        R.string.discover_search_barcode_scanner_prompt
    )
}
