package velsanix.mobile.viewmodel.barcodeScanner

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * Hands a scanned code from the scanner to the screen that opened it. Shared through the activity,
 * so the scanner and that screen see the same instance; the screen clears the result once used.
 */
open class BarcodeScannerViewModel(application: Application) : BaseViewModel(application) {

    private val _barcodeResult = MutableLiveData<String?>()
    val barcodeResult: LiveData<String?>
        get() = _barcodeResult

    open fun setResult(result: String) {
        _barcodeResult.postValue(result)
    }

    open fun clearBarcodeResult() {
        _barcodeResult.postValue(null)
    }
}
