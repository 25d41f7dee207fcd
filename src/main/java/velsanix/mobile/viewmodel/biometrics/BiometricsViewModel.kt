package velsanix.mobile.viewmodel.biometrics

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import com.hadilq.liveevent.LiveEvent
import org.koin.core.component.inject
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.login.AutoLoginType

/**
 * Fingerprint sign-in on the login sheet: signs in with the stored credentials once the
 * fingerprint is accepted, and after a login asks once whether to use the fingerprint next time.
 * With calledFromAccount the login sheet is not asked to close when the choice is made.
 */
open class BiometricsViewModel(
    private val calledFromAccount: Boolean,
    private val application: Application,
    private val biometricsWrapper: BiometricsWrapper
) : BaseViewModel(application) {

    /**
     * The patron's answer to fingerprint sign-in, stored by ordinal in AppPrefs.
     */
    enum class FingerprintRequestStatus {
        NEVER_ASKED,
        ENABLED,
        DISABLED
    }

    private val appPrefs: AppPrefs by inject()

    private val _requestFingerprintRegistration = LiveEvent<Boolean>()
    val requestFingerprintRegistration: LiveData<Boolean>
        get() = _requestFingerprintRegistration
    val defaultShowRegisterFingerprint = false

    private val _showFingerprintRequest = LiveEvent<Boolean>()
    val showFingerprintRequest: LiveData<Boolean>
        get() = _showFingerprintRequest
    val defaultShowFingerprintRequest = false

    private val _autoFillCredentials = LiveEvent<AutoLoginType>()
    val autoFillCredentials: LiveData<AutoLoginType>
        get() = _autoFillCredentials
    val defaultAutoFillCredentials = AutoLoginType.NONE

    private val _closeLoginSheet = LiveEvent<Unit>()
    val closeLoginSheet: LiveData<Unit>
        get() = _closeLoginSheet

    /**
     * With stored credentials, an enabled fingerprint sign-in shows the system prompt: an accepted
     * fingerprint logs in (FULL), anything else only fills in the borrower number (PARTIAL), as
     * does a sign-in without the fingerprint.
     */
    open fun requestFingerprintSignIn(fragment: Fragment) {
        if (appPrefs.loginCredentials == null) return

        if (appPrefs.fingerprintRequestStatus != FingerprintRequestStatus.ENABLED) {
            _autoFillCredentials.postValue(AutoLoginType.PARTIAL)
            return
        }
        biometricsWrapper.validateOrRegisterFingerprintSupport(
            success = { enrolled ->
                if (enrolled) {
                    biometricsWrapper.authenticate(
                        fragment = fragment,
                        title = application.getString(R.string.biometric_auth_alert_title),
                        subtitle = application.getString(R.string.biometric_auth_alert_reason),
                        negativeButtonText = application.getString(R.string.biometric_auth_alert_button_negative),
                        onSuccess = { _autoFillCredentials.postValue(AutoLoginType.FULL) },
                        onFailure = { _autoFillCredentials.postValue(AutoLoginType.PARTIAL) }
                    )
                } else {
                    _autoFillCredentials.postValue(AutoLoginType.PARTIAL)
                }
            },
            failure = { _autoFillCredentials.postValue(AutoLoginType.PARTIAL) }
        )
    }

    /**
     * After a login, asks whether to sign in with the fingerprint next time, unless the patron
     * has answered before or the device has no fingerprint hardware; then the sheet closes.
     */
    open fun onUserLogin() {
        if (appPrefs.fingerprintRequestStatus != FingerprintRequestStatus.NEVER_ASKED) {
            closeSheet()
            return
        }
        biometricsWrapper.validateOrRegisterFingerprintSupport(
            success = { supported ->
                if (supported) _showFingerprintRequest.postValue(true) else closeSheet()
            },
            failure = { _showFingerprintRequest.postValue(true) }
        )
    }

    /**
     * The patron wants fingerprint sign-in: enabled when a fingerprint is enrolled, otherwise the
     * patron is asked to enroll one.
     */
    open fun validateBiometricsRegistration() {
        _showFingerprintRequest.postValue(false)
        biometricsWrapper.validateOrRegisterFingerprintSupport(
            success = { enrolled ->
                if (enrolled) {
                    appPrefs.fingerprintRequestStatus = FingerprintRequestStatus.ENABLED
                }
                closeSheet()
            },
            failure = { _requestFingerprintRegistration.postValue(true) }
        )
    }

    open fun disableBiometricsSignin() {
        _showFingerprintRequest.postValue(false)
        appPrefs.fingerprintRequestStatus = FingerprintRequestStatus.DISABLED
        closeSheet()
    }

    /**
     * The patron goes to the system settings to enroll a fingerprint; fingerprint sign-in is
     * enabled and used once a fingerprint is enrolled.
     */
    open fun navigateToBiometricsRegistration() {
        _requestFingerprintRegistration.postValue(false)
        appPrefs.fingerprintRequestStatus = FingerprintRequestStatus.ENABLED
        biometricsWrapper.navigateToBiometricsSettings()
        closeSheet()
    }

    open fun denyRegisterBiometricsOnDevice() {
        _requestFingerprintRegistration.postValue(false)
        appPrefs.fingerprintRequestStatus = FingerprintRequestStatus.DISABLED
        closeSheet()
    }

    open fun clearAutoFillCredentials() {
        _autoFillCredentials.postValue(AutoLoginType.NONE)
    }

    private fun closeSheet() {
        if (!calledFromAccount) _closeLoginSheet.postValue(Unit)
    }
}
