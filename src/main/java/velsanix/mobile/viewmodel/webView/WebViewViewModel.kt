/*
 * Holds a web view screen's arguments in Compose state and emits one-shot LiveEvents for closing
 * the sheet and for launching intents. shouldOverrideUrlLoading intercepts mailto and tel links
 * and posts a view intent for them, while other URLs keep the caller's flag.
 */
package velsanix.mobile.viewmodel.webView

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import com.hadilq.liveevent.LiveEvent
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.WebViewData
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.viewmodel.BaseViewModel

open class WebViewViewModel(
    application: Application,
    appPrefs: AppPrefs
) : BaseViewModel(application) {

    val webViewData: MutableState<WebViewData?> = mutableStateOf(null)

    private val _closeSheet = LiveEvent<Unit>()
    val closeSheet: LiveData<Unit> get() = _closeSheet

    private val _onUserIntent = LiveEvent<Intent>()
    val onUserIntent: LiveData<Intent> get() = _onUserIntent

    /**
     * Read once at construction, so later preference changes are not seen here.
     */
    val appConfig: AppConfig = appPrefs.appConfig

    open fun onStartup(args: WebViewData? = null) {
        webViewData.value = args
    }

    open fun closeWebView() {
        _closeSheet.postValue(Unit)
    }

    open fun shouldOverrideUrlLoading(url: Uri?, shouldOverride: Boolean): Boolean {
        var result = shouldOverride
        // Mail and phone links are handed to other apps instead of the web view
        if (url?.scheme in listOf("mailto", "tel")) {
            val userIntent = Intent(Intent.ACTION_VIEW, url)
            _onUserIntent.postValue(userIntent)
            // For example, tel:123 returns true even when shouldOverride is false, while a null
            // url has no scheme and is passed through unchanged.
            result = true
        }
        return result
    }
}
