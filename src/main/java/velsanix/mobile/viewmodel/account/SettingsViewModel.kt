/*
 * Backs the account settings screen by reading visibility flags from the app config and turning
 * user actions into one-shot LiveEvent signals that the UI observes for navigation, dialogs and
 * web views. Biometric callbacks from BiometricsWrapper update the stored fingerprint status and
 * emit the supported, active and registration-request events. Logout runs the repository call on
 * the IO dispatcher. On success it clears local session state and emits onLogout; on failure it
 * only raises the failure-dialog event.
 */
package velsanix.mobile.viewmodel.account

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.PatronInfo
import velsanix.mobile.model.WebViewData
import velsanix.mobile.network.CookieJarWrapper
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsWrapper
import velsanix.mobile.workmanager.AutoLogoutWorker
import velsanix.mobile.workmanager.WorkManagerWrapper

open class SettingsViewModel(
    private val application: Application,
    private val appPrefs: AppPrefs,
    private val patronState: PatronState,
    private val loginRepository: LoginRepository,
    private val biometricsWrapper: BiometricsWrapper,
    private val workManagerWrapper: WorkManagerWrapper,
    private val cookieJarWrapper: CookieJarWrapper
) : BaseViewModel(application) {

    val patronInfo: MutableState<PatronInfo?> = patronState.getPatronInfo()

    val showResetPin: Boolean get() = appPrefs.appConfig.allowResetPin
    /**
     * Both conditions must hold. Even when the button shows, deleteAccount emits nothing if the
     * URL is null.
     */
    val showDeleteButton: Boolean get() =
        appPrefs.appConfig.allowCreateAccount && appPrefs.appConfig.deleteAccountUrl != null
    val showPrivacyPolicy: Boolean get() = appPrefs.appConfig.privacyPolicyUrl != null

    private val _isBiometricsSupported: LiveEvent<Boolean> = LiveEvent()
    val isBiometricsSupported: LiveData<Boolean> get() = _isBiometricsSupported

    private val _isBiometricsActive: LiveEvent<Boolean> = LiveEvent()
    val isBiometricsActive: LiveData<Boolean> get() = _isBiometricsActive
    /**
     * Read once when the view model is built. Later toggles are reported through
     * isBiometricsActive and do not update this value.
     */
    val defaultIsBiometricsActive: Boolean = appPrefs.fingerprintRequestStatus ==
        BiometricsViewModel.FingerprintRequestStatus.ENABLED

    private val _requestFingerprintRegistration: LiveEvent<Boolean> = LiveEvent()
    val requestFingerprintRegistration: LiveData<Boolean> get() = _requestFingerprintRegistration

    private val _logoutFailed: LiveEvent<Boolean> = LiveEvent()
    val logoutFailed: LiveData<Boolean> get() = _logoutFailed

    private val _onBackPress: LiveEvent<Unit> = LiveEvent()
    val onBackPress: LiveData<Unit> get() = _onBackPress

    private val _onLogout: LiveEvent<Unit> = LiveEvent()
    val onLogout: LiveData<Unit> get() = _onLogout

    private val _openWebView: LiveEvent<WebViewData> = LiveEvent()
    val openWebView: LiveData<WebViewData> get() = _openWebView

    /**
     * A failure callback still reports support as true, so only a success callback with false can
     * mark biometrics unsupported.
     */
    open fun onStartup() {
        biometricsWrapper.validateOrRegisterFingerprintSupport(
            success = { _isBiometricsSupported.value = it },
            failure = { _isBiometricsSupported.value = true }
        )
    }

    open fun onDismiss() {
        _onBackPress.postValue(Unit)
    }

    open fun onResetPinClick() {
        // Without a configured reset URL this sends an empty URL, because showResetPin checks only
        // allowResetPin.
        _openWebView.postValue(WebViewData(
            url = appPrefs.appConfig.resetPinUrl ?: "",
            title = application.getString(R.string.login_button_reset_pin)
        ))
    }

    /**
     * When switched on, a registered result stores ENABLED and emits true, and an unregistered
     * result emits nothing. A failure asks the UI to offer device registration instead. When
     * switched off, DISABLED is stored and false is emitted without calling the wrapper.
     */
    open fun onBiometricSwitchClick(switchedOn: Boolean) {
        if (switchedOn) {
            biometricsWrapper.validateOrRegisterFingerprintSupport(
                success = { registered ->
                    if (registered) {
                        appPrefs.fingerprintRequestStatus =
                            BiometricsViewModel.FingerprintRequestStatus.ENABLED
                        _isBiometricsActive.value = true
                    }
                },
                failure = {
                    _requestFingerprintRegistration.postValue(true)
                }
            )
        } else {
            appPrefs.fingerprintRequestStatus = BiometricsViewModel.FingerprintRequestStatus.DISABLED
            _isBiometricsActive.value = false
        }
    }

    /**
     * Emitting false dismisses the registration request; the stored fingerprint status is left
     * unchanged.
     */
    open fun denyRegisterBiometricsOnDevice() {
        _requestFingerprintRegistration.postValue(false)
    }

    /**
     * Dismisses the request first, then opens the system biometrics settings. Neither step changes
     * the stored status.
     */
    open fun navigateToBiometricsRegistration() {
        _requestFingerprintRegistration.postValue(false)
        biometricsWrapper.navigateToBiometricsSettings()
    }

    open fun closeLogoutFailedDialog() {
        _logoutFailed.postValue(false)
    }

    /**
     * Local session state is cleared only after the server logout succeeds. On failure the
     * cookies, login flag and patron info stay as they were.
     */
    open fun logout() {
        viewModelScope.launch(dispatchIO) {
            // In onSuccess, the auto-logout work is cancelled and the login flag, patron info and
            // cookies are cleared before onLogout is emitted. The UI therefore reacts only after
            // local state has been reset.
            apiCall(
                call = { loginRepository.logout() },
                onSuccess = {
                    workManagerWrapper.cancel(AutoLogoutWorker.NAME)
                    patronState.isLoggedIn().value = false
                    patronState.getPatronInfo().value = null
                    cookieJarWrapper.clearCookies()
                    _onLogout.postValue(Unit)
                },
                onFail = {
                    _logoutFailed.postValue(true)
                }
            )
        }
    }

    open fun deleteAccount() {
        // With no delete URL configured, no web view event is emitted.
        appPrefs.appConfig.deleteAccountUrl?.let {
            _openWebView.postValue(WebViewData(
                url = it,
                title = application.getString(R.string.settings_button_delete_account),
                0.85f
            ))
        }
    }

    open fun viewPrivacyPolicy() {
        // With no privacy policy URL configured, no web view event is emitted.
        appPrefs.appConfig.privacyPolicyUrl?.let {
            _openWebView.postValue(WebViewData(
                url = it,
                title = application.getString(R.string.profile_item_privacy_policy),
                heightPercent = 1f
            ))
        }
    }

}
