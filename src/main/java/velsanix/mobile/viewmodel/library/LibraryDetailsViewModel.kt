/*
 * Stores a library result and turns taps on the library details screen into single-shot events.
 * The events are dial, map, website and email intents, web view requests with localized titles,
 * and a back event. onStartup should run before any tap handler, because each intent is built from
 * the stored result. The screen observes the public LiveData views and never the LiveEvent fields
 * behind them.
 */
package velsanix.mobile.viewmodel.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import com.hadilq.liveevent.LiveEvent
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.toFormattedString
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.WebViewData
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * Functionality for the library details screen
 */

open class LibraryDetailsViewModel(
    private val application: Application,
    private val appPrefs: AppPrefs
) : BaseViewModel(application) {

    private val _libraryResult: LiveEvent<LibraryResult> = LiveEvent()

    val libraryResult: LiveData<LibraryResult> = _libraryResult

    private val _onBackPressed: LiveEvent<Unit?> = LiveEvent()
    val onBackPressed: LiveData<Unit?> = _onBackPressed

    private val _onUserIntent: LiveEvent<Intent?> = LiveEvent()
    val onUserIntent: LiveData<Intent?> = _onUserIntent

    private val _openWebView: LiveEvent<WebViewData?> = LiveEvent()
    val openWebView: LiveData<WebViewData?> = _openWebView

    // ----- startup
    open fun onStartup(libraryResult: LibraryResult?) {
        // Only the first non-null result is kept. Once a value exists, later startup calls leave
        // it unchanged, and a null argument stores nothing.
        if (!_libraryResult.isInitialized) {
            libraryResult?.run { _libraryResult.postValue(this) }
        }
    }

    /**
     * Read from preferences on every access rather than cached, so it reflects the current stored
     * config.
     */
    val appConfig: AppConfig
        get() = appPrefs.appConfig

    /**
     * Both URL handlers post the same WebViewData shape and differ only in the string resource
     * used for the title.
     */
    open fun onEventsUrl(url: String) {
        _openWebView.postValue(WebViewData(
            url = url,
            title = application.getString(R.string.library_detail_form_events)
        ))
    }

    open fun onReserveRoomsUrl(url: String) {
        _openWebView.postValue(WebViewData(
            url = url,
            title = application.getString(R.string.library_detail_form_reserve)
        ))
    }


    open fun onDismiss() {
        _onBackPressed.postValue(Unit)
    }

    open fun onCallClick() {
        // libraryResult is the read-only view of _libraryResult, so the phone number comes from
        // the stored result.
        _onUserIntent.postValue(Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:${libraryResult.value?.phoneNumber}")))
    }

    open fun onMapClick() {
        val libraryLatitude = _libraryResult.value?.latitude
        val libraryLongitude = _libraryResult.value?.longitude

        val libraryAddress = _libraryResult.value?.address

        // Uses a geo URI centred on the coordinates. The q query is the formatted address on one
        // line, or "lat,long" (for example "40.5,-74.2") when there is no address.
        _onUserIntent.postValue(
            Intent(Intent.ACTION_VIEW).setData(Uri.Builder()
                .scheme("geo")
                .path("$libraryLatitude,$libraryLongitude")
                .appendQueryParameter(
                    "q",
                    libraryAddress?.toFormattedString(multiLine = false) ?: "$libraryLatitude,$libraryLongitude"
                ).build())
        )
    }

    open fun onWebsiteClick() {
        _onUserIntent.postValue(Intent(Intent.ACTION_VIEW).setData(Uri.parse(_libraryResult.value?.libraryUrl)))
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
     */
    open fun onEmailClick() {
        _onUserIntent.postValue(Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:${_libraryResult.value?.emailAddress}")))
    }

}
