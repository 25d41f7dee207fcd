/*
 * Drives a login screen by turning field edits and keyboard actions into validation messages and
 * login-button states, then running the login request. Each UI signal goes out through its own
 * LiveEvent, which delivers one-shot events, and the paired default value is what the screen shows
 * before any event arrives. The typed fields live in the loginCredentials Compose state, and every
 * update copies that value. A successful login marks the patron logged in, saves the credentials,
 * starts patron-info and pickup-location fetches, schedules auto-logout and asks for biometric
 * registration. Auto-login can reuse saved credentials, either for a full login or to prefill the
 * borrower number.
 */
package velsanix.mobile.viewmodel.login

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.WebViewData
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.InstitutionState
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.workmanager.AutoLogoutWorker
import velsanix.mobile.workmanager.WorkManagerWrapper

private const val EMPTY_TEXT = ""
/**
 * Fraction passed as heightPercent for both web view sheets, the create-account sheet and the
 * reset-pin sheet.
 */
private const val TEXT_MEDIUM_BOTTOM_SHEET_HEIGHT = 0.85F

open class LoginViewModel(
    private val application: Application,
    private val loginRepository: LoginRepository,
    private val profileRepository: ProfileRepository,
    private val patronState: PatronState,
    private val institutionState: InstitutionState,
    private val appPrefs: AppPrefs,
    private val workManagerWrapper: WorkManagerWrapper
) : BaseViewModel(application) {

    /**
     * Guards onStartup so that the fingerprint request is posted only once per view model
     * instance, even if the screen calls onStartup again.
     */
    private var viewModelInitialized = false

    private val _loginButtonState = LiveEvent<LoginButtonState>()
    val loginButtonState: LiveData<LoginButtonState>
        get() = _loginButtonState
    /**
     * LiveEvent starts with no value, so the screen reads these default fields until the first
     * event arrives.
     */
    val defaultLoginButtonState = LoginButtonState.DISABLED

    /**
     * Holds the MutableState returned by patronState when the view model is constructed.
     */
    val isLoggedIn: MutableState<Boolean> = patronState.isLoggedIn()

    val showPinField: Boolean
        get() = appPrefs.appConfig.requirePin

    val showCreateAccount: Boolean
        get() = appPrefs.appConfig.allowCreateAccount

    val showBarcodeLogin: Boolean
        get() = appPrefs.appConfig.barcodeLogin

    val showResetPin: Boolean
        get() = appPrefs.appConfig.allowResetPin

    private val _borrowNumberErrorMessage = LiveEvent<String>()
    val borrowNumberErrorMessage: LiveData<String>
        get() = _borrowNumberErrorMessage
    val defaultBorrowNumberErrorMessage = EMPTY_TEXT

    private val _pinErrorMessage = LiveEvent<String>()
    val pinErrorMessage: LiveData<String>
        get() = _pinErrorMessage
    val defaultPinErrorMessage = EMPTY_TEXT

    private val _errorLabelPrimaryMessage = LiveEvent<String>()
    val errorLabelPrimaryMessage: LiveData<String>
        get() = _errorLabelPrimaryMessage
    val defaultErrorLabelPrimaryMessage = EMPTY_TEXT

    private val _errorLabelSecondaryMessage = LiveEvent<String>()
    val errorLabelSecondaryMessage: LiveData<String>
        get() = _errorLabelSecondaryMessage
    val defaultErrorLabelSecondaryMessage = EMPTY_TEXT

    private val _onScanBarcode = LiveEvent<Unit>()
    val onScanBarcode: LiveData<Unit>
        get() = _onScanBarcode

    private val _requestFingerprintSignIn = LiveEvent<Unit>()
    val requestFingerprintSignIn: LiveData<Unit>
        get() = _requestFingerprintSignIn

    private val _closeKeyboard = LiveEvent<Boolean>()
    val closeKeyboard: LiveData<Boolean>
        get() = _closeKeyboard

    private val _closeSheet = LiveEvent<Unit>()
    val closeSheet: LiveData<Unit>
        get() = _closeSheet

    private val _openWebView = LiveEvent<WebViewData>()
    val openWebView: LiveData<WebViewData>
        get() = _openWebView

    private val _requestBiometricRegistration = LiveEvent<Unit>()
    val requestBiometricRegistration: LiveData<Unit>
        get() = _requestBiometricRegistration

    /**
     * Every field handler replaces this whole value with a copy instead of mutating it, so Compose
     * observers see each change as a new value.
     */
    val loginCredentials: MutableState<LoginCredentials> = mutableStateOf(LoginCredentials())

    private fun getCreateAccountUrl(): String {
        return appPrefs.appConfig.createAccountUrl ?: EMPTY_TEXT
    }

    private fun getResetPinUrl(): String {
        return appPrefs.appConfig.resetPinUrl ?: EMPTY_TEXT
    }

    open fun onStartup() {
        if (viewModelInitialized) {
            return
        } else {
            viewModelInitialized = true
        }

        // Tells the screen to start a fingerprint sign-in on the first startup only.
        _requestFingerprintSignIn.postValue(Unit)
    }

    open fun closeLoginSheet() {
        _closeSheet.postValue(Unit)
    }

    /**
     * Attempt to log the user in
     * getPatronInfo and getPickupLocations are called immediately after logging in
     *
     * @param loginCredentials The user's credentials that will be used to attempt login
     */
    open fun login(loginCredentials: LoginCredentials) {
        // apiCall comes from BaseViewModel and picks onSuccess or onFail for the repository
        // result, all on dispatchIO. The button is set back to DISABLED in both outcomes. After a
        // failure it becomes enabled again only when onBorrowNumberUpdate or onPinUpdate
        // recomputes it. On success, the logged-in flag and the saved credentials are written
        // before the follow-up fetches and the auto-logout work are started.
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = { loginRepository.performLogin(loginCredentials = loginCredentials) },
                onSuccess = {
                    _loginButtonState.postValue(LoginButtonState.DISABLED)
                    _errorLabelPrimaryMessage.postValue(EMPTY_TEXT)
                    _errorLabelSecondaryMessage.postValue(EMPTY_TEXT)
                    patronState.isLoggedIn().value = true
                    appPrefs.loginCredentials = loginCredentials
                    getPatronInfo()
                    getPickupLocations()
                    workManagerWrapper.enqueue(AutoLogoutWorker.NAME)
                    _requestBiometricRegistration.postValue(Unit)
                },
                onFail = {
                    _loginButtonState.postValue(LoginButtonState.DISABLED)
                    _errorLabelPrimaryMessage.postValue(application.getString(R.string.login_error_default_primary))
                    _errorLabelSecondaryMessage.postValue(application.getString(R.string.login_error_default_secondary))
                }
            )
        }
    }

    open fun getPatronInfo() {
        // Runs in GlobalScope, so the fetch is not cancelled when this view model is cleared and
        // can finish after the screen is gone. A failure leaves the previous patron info in place.
        GlobalScope.launch(dispatchIO) {
            apiCall(
                call = { loginRepository.getPatronInfo() },
                onSuccess = { patronState.getPatronInfo().value = it },
                onFail = { /* Data doesn't get set */ }
            )
        }
    }

    open fun getPickupLocations() {
        // Also runs in GlobalScope, and a failed fetch leaves the previous pickup locations
        // unchanged.
        GlobalScope.launch(dispatchIO) {
            apiCall(
                call = { profileRepository.getPickupLocations() },
                onSuccess = { institutionState.pickupLocations = it },
                onFail = { /* Data doesn't get set */ }
            )
        }
    }

    open fun onLoginRequest() {
        // With invalid credentials this does nothing at all. Any empty-field messages come from
        // the field and action handlers instead.
        if (areCredentialsValid()) {
            _closeKeyboard.postValue(true)
            _pinErrorMessage.postValue(EMPTY_TEXT)
            // LOADING stays until login posts DISABLED on either success or failure.
            _loginButtonState.postValue(LoginButtonState.LOADING)
            login(loginCredentials = loginCredentials.value)
        }
    }

    open fun onBarcodeLoginRequest() {
        _onScanBarcode.postValue(Unit)
    }

    open fun onCreateAccountClick() {
        _openWebView.postValue(
            WebViewData(
                url = getCreateAccountUrl(),
                title = application.getString(R.string.common_button_create_account),
                heightPercent = TEXT_MEDIUM_BOTTOM_SHEET_HEIGHT
            )
        )
    }

    open fun onResetPinClick() {
        _openWebView.postValue(
            WebViewData(
                url = getResetPinUrl(),
                title = application.getString(R.string.login_button_reset_pin),
                heightPercent = TEXT_MEDIUM_BOTTOM_SHEET_HEIGHT
            )
        )
    }

    open fun onBorrowNumberAction(focusManager: FocusManager) {
        // The error is shown, but the focus move or login attempt below still goes ahead. When the
        // pin field is hidden, onLoginRequest checks validity again, so an empty number does not
        // start a login.
        if (loginCredentials.value.borrowerNumber.isEmpty()) {
            _borrowNumberErrorMessage.postValue(application.getString(R.string.login_error_empty_field))
        }

        // When a pin is required, the keyboard action moves focus to the pin field. Otherwise it
        // submits the form directly.
        if (showPinField) {
            focusManager.moveFocus(FocusDirection.Down)
        } else {
            focusManager.clearFocus()
            onLoginRequest()
        }
    }

    open fun onPinAction(focusManager: FocusManager) {
        // As with the number field, posting the error does not stop the call below. onLoginRequest
        // rejects the empty pin when a pin is required.
        if (loginCredentials.value.borrowerPin.isEmpty()) {
            _pinErrorMessage.postValue(application.getString(R.string.login_error_empty_field))
        }

        focusManager.clearFocus()
        onLoginRequest()
    }

    open fun onBorrowNumberUpdate(borrowNumber: String) {
        _borrowNumberErrorMessage.postValue(
            if (borrowNumber.isNotEmpty()) {
                EMPTY_TEXT
            } else {
                application.getString(R.string.login_error_empty_field)
            }
        )
        // The validity check below receives the new number explicitly, and the pin comes from the
        // default argument, which is the stored state.
        loginCredentials.value = loginCredentials.value.copy(borrowerNumber = borrowNumber)
        _loginButtonState.postValue(
            if (areCredentialsValid(borrowNumber = borrowNumber)) {
                LoginButtonState.ENABLED
            } else {
                LoginButtonState.DISABLED
            }
        )
    }

    open fun onPinUpdate(pin: String) {
        _pinErrorMessage.postValue(
            if (pin.isNotEmpty()) {
                EMPTY_TEXT
            } else {
                application.getString(R.string.login_error_empty_field)
            }
        )
        // The state is updated before the check, although the check is also given the new pin
        // directly.
        loginCredentials.value = loginCredentials.value.copy(borrowerPin = pin)
        _loginButtonState.postValue(
            if (areCredentialsValid(pin = pin)) {
                LoginButtonState.ENABLED
            } else {
                LoginButtonState.DISABLED
            }
        )
    }

    open fun areCredentialsValid(
        borrowNumber: String? = loginCredentials.value.borrowerNumber,
        pin: String? = loginCredentials.value.borrowerPin
    ): Boolean {
        // The borrower number must be non-null and non-empty, and the pin is only required when
        // showPinField is true. For example, number "42" with a null pin and no pin field gives
        // true. The same values with the pin field shown give false.
        return borrowNumber != null && borrowNumber.isNotEmpty() && !(showPinField && pin.isNullOrEmpty())
    }

    open fun onAutoLoginCredentialsChange(
        autoFillCredentials: AutoLoginType,
        clearCredentials: () -> Unit
    ) {
        // NONE skips both the autofill and the clearCredentials callback.
        if (autoFillCredentials != AutoLoginType.NONE) {
            when (autoFillCredentials) {
                AutoLoginType.FULL -> {
                    // FULL logs in with the saved credentials without running areCredentialsValid,
                    // and nothing happens if none are saved.
                    val credentials = appPrefs.loginCredentials
                    if (credentials != null) {
                        loginCredentials.value = credentials
                        _loginButtonState.postValue(LoginButtonState.LOADING)
                        login(loginCredentials = credentials)
                    }
                }

                AutoLoginType.PARTIAL -> {
                    // PARTIAL fills only an empty or blank number field, so anything the user has
                    // typed is kept. Going through onBorrowNumberUpdate also recomputes the error
                    // message and the button state.
                    if (loginCredentials.value.borrowerNumber.isBlank()) {
                        val credentials = appPrefs.loginCredentials
                        if (credentials != null) {
                            onBorrowNumberUpdate(borrowNumber = credentials.borrowerNumber)
                        }
                    }
                }

                else -> {}
            }

            // Invoked for every type other than NONE, even when no saved credentials were found.
            clearCredentials.invoke()
        }
    }
}
