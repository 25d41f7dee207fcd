/*
 * Account screen view model: it gives Compose the patron state, logo, barcode and config flags,
 * and sends one-shot UI requests (navigation, login sheet, barcode sheet, web view) through
 * LiveEvent streams. fetchAccountSummary runs on the IO dispatcher through apiCall, and
 * summaryLoadState keeps a second request from starting while one is in flight. A loaded summary
 * is posted to accountSummary, and onFinesAndFeesClick reads its fees from there.
 * generateBarcodePainter fills barcodePainter, which expandBarcode later sends to the barcode
 * sheet.
 */
package velsanix.mobile.viewmodel.account

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.PatronInfo
import velsanix.mobile.model.WebViewData
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.account.checkouts.CheckoutsFragment
import velsanix.mobile.ui.account.finesAndFees.FinesAndFeesFragment
import velsanix.mobile.ui.account.holds.HoldsFragment
import velsanix.mobile.utils.barcodePainter
import velsanix.mobile.viewmodel.BaseViewModel

open class AccountViewModel(
    private val application: Application,
    patronState: PatronState,
    private val appPrefs: AppPrefs,
    private val profileRepository: ProfileRepository

) : BaseViewModel(application) {

    /**
     * Each private LiveEvent below is posted only from this class, and the UI sees it as read-only
     * LiveData.
     */
    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>>
        get() = _navigateToFragment

    private val _accountSummary = LiveEvent<AccountSummary>()
    val accountSummary: LiveData<AccountSummary>
        get() = _accountSummary

    private val _openLoginSheet = LiveEvent<Unit>()
    val openLoginSheet: LiveData<Unit>
        get() = _openLoginSheet

    private val _openBarcodeSheet = LiveEvent<Painter>()
    val openBarcodeSheet: LiveData<Painter>
        get() = _openBarcodeSheet

    private val _openWebView = LiveEvent<WebViewData>()
    val openWebView: LiveData<WebViewData>
        get() = _openWebView

    val isLoggedIn = patronState.isLoggedIn()
    /**
     * Taken from PatronState rather than copied, so login changes made elsewhere show up here.
     */
    val patronInfo: MutableState<PatronInfo?> = patronState.getPatronInfo()
    val institutionLogo = appPrefs.applicationLogo
    val barcodePainter: MutableState<Painter?> = mutableStateOf(null)
    /**
     * Null means no fetch has started yet, and Loading makes fetchAccountSummary return early.
     */
    val summaryLoadState: MutableState<LoadState?> = mutableStateOf(null)

    val showDigitalLibraryCard: Boolean
        get() = appPrefs.appConfig.allowDigitalLibraryCard

    val showPrivacyPolicy: Boolean
        get() = appPrefs.appConfig.privacyPolicyUrl != null


    open fun onStartup(userLoggedOut: Boolean?) {
        // Only an explicit true counts, so null or false does nothing, and the sheet is forced
        // only when guests are not allowed.
        if (userLoggedOut == true && !appPrefs.appConfig.allowGuestUsers) {
            openLoginSheet()
        }
    }

    open fun onFinesAndFeesClick() {
        _navigateToFragment.postValue(
            NavigateToFragment(
                FinesAndFeesFragment::class,
                accountSummary.value?.fees
            )
        )
    }

    open fun onHoldsClick() {
        _navigateToFragment.postValue(NavigateToFragment(HoldsFragment::class, null))
    }

    open fun onCheckoutsClick() {
        _navigateToFragment.postValue(NavigateToFragment(CheckoutsFragment::class, null))
    }

    open fun generateBarcodePainter() {
        viewModelScope.launch(dispatchIO) {
            barcodePainter.value = barcodePainter(
                patronInfo.value?.barcode,
                appPrefs.appConfig.patronBarcodeSymbology,
                appPrefs.appConfig.barcodeStartCharacter,
                appPrefs.appConfig.barcodeStopCharacter
            )
        }
    }

    open fun fetchAccountSummary() {
        if (summaryLoadState.value is LoadState.Loading) return

        // Set before launching, so a second call made before the coroutine starts already sees
        // Loading and returns.
        summaryLoadState.value = LoadState.Loading()
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = {
                    profileRepository.getSummary()
                },
                onSuccess = {
                    _accountSummary.postValue(it)
                    summaryLoadState.value = LoadState.Loaded()
                },
                onFail = {
                    summaryLoadState.value = LoadState.Error(it.message)
                }
            )
        }
    }

    open fun expandBarcode() {
        // Sends null if generateBarcodePainter has not finished or was never called.
        _openBarcodeSheet.postValue(barcodePainter.value)
    }

    open fun openLoginSheet() {
        _openLoginSheet.postValue(Unit)
    }

    open fun viewPrivacyPolicy() {
        // With no URL configured, no event is posted, which matches showPrivacyPolicy being false.
        appPrefs.appConfig.privacyPolicyUrl?.let { url ->
            _openWebView.postValue(WebViewData(
                url,
                application.getString(R.string.profile_item_privacy_policy),
                1.0f
            ))
        }
    }
}
