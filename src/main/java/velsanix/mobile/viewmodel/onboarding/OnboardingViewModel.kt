/*
 * Runs a pager-based onboarding flow whose pager state, page limit and finish step are shared by
 * the screen's callbacks. onStartup must run first, because it creates the pager state that
 * nextStep reads. Each step moves the pager one page forward until pageLimit is reached, and then
 * setPatronConfig ends onboarding. Logging in starts a background lookup of the home institution
 * id and, when it differs from the current one, fetches that institution's config into
 * updatedAppConfig. setPatronConfig later saves that config to preferences and posts one-shot
 * events for search fields, navigation home and the status bar color.
 */
package velsanix.mobile.viewmodel.onboarding

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.google.accompanist.permissions.PermissionState
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.BaseViewModel

open class OnboardingViewModel(
    application: Application,
    private val appPrefs: AppPrefs,
    internal val profileRepository: ProfileRepository,
    internal val patronConfigRepository: PatronConfigRepository,
    patronState: PatronState
) : BaseViewModel(application) {

    /**
     * Guards onStartup so the pager state and default color are created only once, even if
     * onStartup is called again.
     */
    private var viewModelInitialized = false

    private val _showLoginSheet = LiveEvent<Unit>()
    val showLoginSheet: LiveData<Unit> = _showLoginSheet

    private val _goHome = LiveEvent<Unit>()
    val goHome: LiveData<Unit> = _goHome

    private val _updateStatusBarColor = LiveEvent<Color>()
    val updateStatusBarColor: LiveData<Color> = _updateStatusBarColor

    private val _updateSearchFields = LiveEvent<Unit>()
    val updateSearchFields: LiveData<Unit> = _updateSearchFields

    internal val _updateAppLogo = LiveEvent<Int>()
    val updateAppLogo: LiveData<Int> = _updateAppLogo

    /**
     * Assigned only in onStartup, so calling nextStep before onStartup throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pageState: PagerState
    /**
     * Brand color of the config in preferences at startup, captured before any updated config is
     * saved.
     */
    var defaultPatronColor: Color? = null
        private set

    val onboardingFinished = mutableStateOf(false)
    val pageLimit = 2
    /**
     * Evaluated once at construction, so a login during onboarding does not change it.
     */
    val isLoggedIn = patronState.isLoggedIn()

    /**
     * Written by the IO coroutine in getUpdatedConfig and read in setPatronConfig; it stays null
     * until a differing config arrives.
     */
    internal var updatedAppConfig: AppConfig? = null

    val appLogo: Bitmap?
        get() = appPrefs.applicationLogo

    val appConfig: AppConfig
        get() = appPrefs.appConfig

    open fun onStartup() {
        if (!viewModelInitialized) {
            viewModelInitialized = true
            pageState = OnboardingPageState(pageLimit)
            defaultPatronColor = appConfig.brandColor
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    open fun nextStep(scope: CoroutineScope?) {
        // With pageLimit 2: on page 0, newPage is 1, so the pager scrolls; on page 1, newPage is
        // 2, which is not below 2, so onboarding finishes.
        val newPage = pageState.currentPage + 1
        if (newPage < pageLimit) {
            // With a null scope the pager does not move, so onLocationPermissionChange only has an
            // effect on the last page, where it finishes onboarding.
            scope?.launch {
                pageState.animateScrollToPage(newPage)
            }
        } else {
            setPatronConfig()
        }
    }

    open fun onLoginButtonClick() {
        _showLoginSheet.postValue(Unit)
    }

    open fun userLoggedIn(scope: CoroutineScope) {
        // The fetch is launched but not awaited, so nextStep runs straight away and may finish
        // before updatedAppConfig is set.
        getHomeProfile()
        nextStep(scope)
    }

    open fun onContinueAsGuestClick(scope: CoroutineScope) {
        nextStep(scope)
    }

    fun getHomeProfile() {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { profileRepository.getHomeProfileInstitutionId() },
                {
                    // Fetch the home institution's config only when it differs from the current one
                    if (appConfig.owningInstitutionId != it) {
                        getUpdatedConfig(it)
                    }
                },
                {}
            )
        }
    }

    fun getUpdatedConfig(institutionId: String) {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { patronConfigRepository.getLatestConfig(institutionId) },
                { updatedAppConfig = it },
                {}
            )
        }
    }

    open fun onLocationContinueClick(permissionState: PermissionState) {
        permissionState.launchPermissionRequest()
    }

    open fun onLocationPermissionChange() {
        nextStep(null)
    }

    open fun setPatronConfig() {
        // Both flags are set synchronously, before the coroutine starts, so they change about a
        // second before goHome fires.
        onboardingFinished.value = true
        appPrefs.onboardingShown = true
        viewModelScope.launch(dispatchIO) {
            // Read once, so a config that arrives during the delay changes neither the saved
            // config nor the status bar. Stays null on the guest path, so only goHome fires.
            val newConfig = updatedAppConfig
            newConfig?.let {
                _updateSearchFields.postValue(Unit)
                appPrefs.appConfig = it
            }
            timer.delay(1000)
            _goHome.postValue(Unit)
            newConfig?.let { config -> _updateStatusBarColor.postValue(config.brandColor) }
        }
    }

    // Pager state with a fixed number of onboarding pages
    class OnboardingPageState(pageLimit: Int) : PagerState() {
        override val pageCount: Int = pageLimit
    }
}
