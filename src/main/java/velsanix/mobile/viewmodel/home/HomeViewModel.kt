/*
 * Holds the home screen's state and turns user actions into one-shot events that the screen
 * observes. Login state and patron info come as shared Compose state from PatronState. The account
 * summary and nearby libraries are fetched on the IO dispatcher through apiCall. Each fetch is
 * tracked under its HomeResources key in loadingResources, moving from Loading to Loaded or Error.
 * Clicks become navigation targets, web views or a map Intent, posted to LiveEvent streams.
 * onStartup must be called for the library list to load and for any login or expired-session sheet
 * requested by the incoming HomeState to open.
 */
package velsanix.mobile.viewmodel.home

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.toFormattedString
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.HomeState
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.PatronInfo
import velsanix.mobile.model.WebViewData
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.network.library.repository.LibraryRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.account.AccountFragment
import velsanix.mobile.ui.account.checkouts.CheckoutsFragment
import velsanix.mobile.ui.account.finesAndFees.FinesAndFeesFragment
import velsanix.mobile.ui.account.holds.HoldsFragment
import velsanix.mobile.ui.discover.DiscoverFragment
import velsanix.mobile.ui.library.LibraryFragment
import velsanix.mobile.ui.library.details.LibraryDetailsFragment
import velsanix.mobile.utils.location.getUserLocation
import velsanix.mobile.viewmodel.BaseViewModel

open class HomeViewModel(
  private val application: Application,
  private val appPrefs: AppPrefs,
  patronState: PatronState,
  private val profileRepository: ProfileRepository,
  private val libraryRepository: LibraryRepository,
) : BaseViewModel(application) {

  /**
   * Set by the first onStartup call so that later calls neither refetch libraries nor reopen
   * sheets.
   */
  private var viewModelInitialized = false

  val isLoggedIn: MutableState<Boolean> = patronState.isLoggedIn()

  val patronInfo: MutableState<PatronInfo?> = patronState.getPatronInfo()

  private val _openLoginSheet = LiveEvent<Unit>()
  val openLoginSheet: LiveData<Unit> = _openLoginSheet

  private val _openExpiredSessionSheet = LiveEvent<Boolean>()
  val openExpiredSessionSheet: LiveData<Boolean> = _openExpiredSessionSheet

  private val _accountSummary = LiveEvent<AccountSummary>()
  val accountSummary: LiveData<AccountSummary> = _accountSummary

  private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
  val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

  private val _openWebView = LiveEvent<WebViewData>()
  val openWebView: LiveData<WebViewData> = _openWebView

  private val _libraries = LiveEvent<List<LibraryResult>>()
  val libraries: LiveData<List<LibraryResult>> = _libraries

  private val _onUserIntent = LiveEvent<Intent>()
  val onUserIntent: LiveData<Intent> = _onUserIntent

  /**
   * One entry per resource; a key that is absent means that fetch has never started, which the UI
   * can tell apart from Loading or Error.
   */
  val loadingResources = mutableStateMapOf<HomeResources, LoadState>()

  val appConfig: AppConfig
    get() = appPrefs.appConfig

  val additionalSearchSource: String
    get() = appConfig.additionalSearchSource

  /**
   * A null homeState still triggers the library fetch but opens no sheet; both sheets may be
   * requested at once.
   */
  open fun onStartup(homeState: HomeState?) {
    if (!viewModelInitialized) {
      viewModelInitialized = true
      fetchLibraryList()
      homeState?.let {
        if (homeState.showLoginSheet) _openLoginSheet.postValue(Unit)
        if (homeState.expiredSession) _openExpiredSessionSheet.postValue(true)
      }
    }
  }

  /**
   * Posts false instead of nothing, so the same stream carries both opening and closing of the
   * sheet.
   */
  open fun closeExpiredSessionDialog() {
    _openExpiredSessionSheet.postValue(false)
  }

  open fun onLoginClick() {
    _openLoginSheet.postValue(Unit)
  }

  open fun onCreateAccountClick() {
    // A missing create-account URL is passed on as an empty string rather than skipping the event.
    _openWebView.postValue(
      WebViewData(
        appPrefs.appConfig.createAccountUrl ?: "",
        application.getString(R.string.common_button_create_account),
        0.85f,
      ),
    )
  }

  /**
   * When logged out this returns without touching loadingResources, so the AccountSummary entry
   * keeps whatever state it had.
   */
  open fun fetchAccountSummary() {
    if (isLoggedIn.value) {
      val resourceKey = HomeResources.AccountSummary
      loadingResources[resourceKey] = LoadState.Loading()
      viewModelScope.launch(dispatchIO) {
        apiCall(
          { profileRepository.getSummary() },
          {
            // The summary is posted before the entry is marked Loaded, so observers of either see
            // the data once loading ends.
            _accountSummary.postValue(it)
            loadingResources[resourceKey] = LoadState.Loaded()
          },
          { error -> loadingResources[resourceKey] = LoadState.Error(error.message) },
        )
      }
    }
  }

  open fun onAccountSummaryFinesAndFeesClick() {
    // Uses setValue, so it must run on the main thread; if no summary has been delivered yet, the
    // fragment receives null fees.
    _navigateToFragment.value =
      NavigateToFragment(FinesAndFeesFragment::class, accountSummary.value?.fees)
  }

  open fun onAccountSummaryHoldsClick() {
    _navigateToFragment.value = NavigateToFragment(HoldsFragment::class, null)
  }

  open fun onAccountSummaryCheckoutsClick() {
    _navigateToFragment.value = NavigateToFragment(CheckoutsFragment::class, null)
  }

  open fun onExploreCatalogClick() {
    _navigateToFragment.value = NavigateToFragment(DiscoverFragment::class, null)
  }

  open fun onDigitalLibraryCardClick() {
    // Passes false as the argument, unlike the other account targets, which pass null.
    _navigateToFragment.value = NavigateToFragment(AccountFragment::class, false)
  }

  open fun onAdditionalSearchSourcesClick() {
    _openWebView.postValue(
      WebViewData(
        additionalSearchSource,
        application.getString(R.string.home_button_additional_search),
      ),
    )
  }

  open fun fetchLibraryList() {
    val resourceKey = HomeResources.Libraries
    // Location is read once, before the coroutine starts; when it is unavailable, both coordinates
    // are sent as null.
    val userLocation = getUserLocation(application.baseContext)
    loadingResources[resourceKey] = LoadState.Loading()
    viewModelScope.launch(dispatchIO) {
      apiCall(
        {
          libraryRepository.getLibrariesByProximity(
            userLocation?.latitude?.toString(),
            userLocation?.longitude?.toString(),
          )
        },
        {
          _libraries.postValue(it)
          loadingResources[resourceKey] = LoadState.Loaded()
        },
        { error -> loadingResources[resourceKey] = LoadState.Error(error.message) },
      )
    }
  }

  open fun onLibraryViewAllClick() {
    // Unit is passed as the argument because this target takes none.
    _navigateToFragment.value = NavigateToFragment(LibraryFragment::class, Unit)
  }

  open fun onLibraryRowClick(libraryResult: LibraryResult) {
    _navigateToFragment.value = NavigateToFragment(LibraryDetailsFragment::class, libraryResult)
  }

  open fun onLibraryDirectionClick(libraryResult: LibraryResult) {
    val libraryLatitude = libraryResult.latitude
    val libraryLongitude = libraryResult.longitude
    val libraryAddress = libraryResult.address
    _onUserIntent.postValue(
      Intent(Intent.ACTION_VIEW).apply {
        // For latitude 40.1 and longitude -75.2 the path is "40.1,-75.2", and the q parameter
        // holds the formatted address, or that same pair when the address is null, so the map app
        // always gets a query.
        data =
          Uri.Builder()
            .scheme("geo")
            .path("$libraryLatitude,$libraryLongitude")
            .appendQueryParameter("q", libraryAddress?.toFormattedString(false) ?: "$libraryLatitude,$libraryLongitude")
            .build()
      },
    )
  }

  /**
   * Keys for loadingResources, one per network fetch this view model starts.
   */
  enum class HomeResources {
    AccountSummary,
    Libraries,
  }
}
