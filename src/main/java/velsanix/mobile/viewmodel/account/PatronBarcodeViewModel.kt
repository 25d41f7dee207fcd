/*
 * Holds the card sheet's state: the patron info comes from PatronState, onStartup stores the
 * barcode painter handed in, and closeSheet sends a one-shot event that closes the sheet.
 */
package velsanix.mobile.viewmodel.account

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.lifecycle.LiveData
import com.hadilq.liveevent.LiveEvent
import velsanix.mobile.model.PatronInfo
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * The digital library card sheet: the patron's name and card number, and the barcode drawn by the
 * account screen.
 */
open class PatronBarcodeViewModel(
    application: Application,
    patronState: PatronState
) : BaseViewModel(application) {

    val patronInfo: MutableState<PatronInfo?> = patronState.getPatronInfo()
    /**
     * Null until onStartup runs, and stays null if it is given null.
     */
    val barcodePainter: MutableState<Painter?> = mutableStateOf(null)

    private val _onCloseSheet = LiveEvent<Unit>()
    val onCloseSheet: LiveData<Unit> get() = _onCloseSheet

    open fun onStartup(painter: Painter?) {
        barcodePainter.value = painter
    }

    open fun closeSheet() {
        // postValue lets this run from any thread; observers get the event on the main thread.
        _onCloseSheet.postValue(Unit)
    }
}
