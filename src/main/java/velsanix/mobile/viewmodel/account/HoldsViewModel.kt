/*
 * Loads a user's digital and physical holds together, caches both lists and publishes one at a
 * time to the UI as one-shot events, alongside loading-state, back-press and navigation events.
 * onStartup fetches once, then refetches only when the shared HoldsState asks for a reload.
 * getHolds fetches both lists in one merge call, picks which list to show and sets the toggle,
 * then requests cover art for every hold. showDigitalHolds switches between the cached lists
 * without a new request.
 */
package velsanix.mobile.viewmodel.account

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.HoldsState
import velsanix.mobile.ui.account.holds.details.HoldDetailsFragment
import velsanix.mobile.ui.discover.DiscoverFragment
import velsanix.mobile.viewmodel.BaseViewModel

open class HoldsViewModel(
    application: Application,
    private val profileRepository: ProfileRepository,
    private val enrichedContentRepository: EnrichedContentRepository,
    private val imageRepository: ImageRepository,
    private val holdsState: HoldsState
) : BaseViewModel(application) {

    /**
     * Makes the first onStartup call fetch and later calls fetch only on a reload request.
     */
    private var isInitialized = false

    private val _onBackPress = LiveEvent<Unit>()
    val onBackPress: LiveData<Unit> = _onBackPress

    /**
     * LiveEvent hands each posted list to an observer once; the value is null when the chosen
     * result was not a List<AccountHold>.
     */
    private val _holds = LiveEvent<List<AccountHold>?>()
    val holds: LiveData<List<AccountHold>?> = _holds

    private val _loadingState = LiveEvent<LoadState>()
    val loadingState: LiveData<LoadState> = _loadingState

    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

    /**
     * Results of the last getHolds; null means that request's data did not cast to
     * List<AccountHold>.
     */
    private var digitalHolds: List<AccountHold>? = emptyList()
    private var physicalHolds: List<AccountHold>? = emptyList()
    var holdsToggle: MutableState<Boolean> = mutableStateOf(false)
    /**
     * onStartup maps 1 to the digital list and 0 to the physical list.
     */
    val selectedIndexSegmentedControl: MutableState<Int> = mutableStateOf(0)

    open fun onStartup(showDigitalHoldList: Boolean?) {
        if (!isInitialized) {
            isInitialized = true
            getHolds()
            showDigitalHoldList?.let {
                // Only a non-null argument overrides the default selection of 0.
                selectedIndexSegmentedControl.value = if(showDigitalHoldList) 1 else 0
            }

        } else if (holdsState.reloadList) {
            // Cleared before fetching so one reload request triggers one fetch.
            holdsState.reloadList = false
            getHolds()
        }
    }

    open fun onDismiss() {
        _onBackPress.postValue(Unit)
    }

    fun navigateToDiscover() {
        _navigateToFragment.postValue(
            NavigateToFragment(
                dest = DiscoverFragment::class,
                data = null
            )
        )
    }

    /**
     * Posts a cached list without refetching, so it may post null or an empty list.
     */
    fun showDigitalHolds(show: Boolean) {
        if (show)
            _holds.postValue(digitalHolds)
        else
            _holds.postValue(physicalHolds)
    }

    fun getHolds() {
        _loadingState.postValue(LoadState.Loading())
        viewModelScope.launch(dispatchIO) {
            // Results are read by position, so the digital call must stay first and the physical
            // call second.
            merge(
                getData = {
                    listOf(
                        profileRepository.getDigitalHolds(),
                        profileRepository.getPhysicalHolds()
                    )
                },
                onResult = { apiResults: List<ApiResult> ->
                    _loadingState.postValue(LoadState.None())

                    digitalHolds = apiResults[0].data as? List<AccountHold>
                    physicalHolds = apiResults[1].data as? List<AccountHold>

                    if ((physicalHolds.isNullOrEmpty() && digitalHolds == null) ||
                        (digitalHolds.isNullOrEmpty() && physicalHolds == null)
                    ) {
                        // Reached when one list is null and the other is null or empty; for
                        // example, physical empty and digital null gives an error, while both
                        // empty falls through to posting an empty list.
                        holdsToggle.value = false
                        _loadingState.postValue(LoadState.Error(null))
                    } else {
                        // Physical is shown whenever it has items; the toggle is true if digital
                        // has items or failed. For example, 3 physical and 0 digital holds give
                        // toggle false with the physical list shown.
                        if (!physicalHolds.isNullOrEmpty()) { //default holds to be physical
                            holdsToggle.value = digitalHolds == null || !digitalHolds.isNullOrEmpty()
                            showDigitalHolds(false)
                        } else if (!digitalHolds.isNullOrEmpty()) { //if user has no physical then default to digital
                            holdsToggle.value =
                                physicalHolds == null || !physicalHolds.isNullOrEmpty()
                            showDigitalHolds(true)
                        } else
                            _holds.postValue(emptyList())
                    }


                    digitalHolds?.let {
                        // Art is requested for both lists, including the one not shown, so
                        // toggling later finds images already loading.
                        for (hold in it) {
                            getCoverArt(hold)
                        }
                    }

                    physicalHolds?.let {
                        for (hold in it)
                            getCoverArt(hold)
                    }
                }
            )
        }
    }

    /**
     * Uses the hold's coverImageUrl when present; otherwise looks up art by title, author and
     * identifiers at size "M". A result is written into the hold's own bitmap state, and a failure
     * leaves that state unchanged.
     */
    open fun getCoverArt(hold: AccountHold) {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = {
                    if (hold.coverImageUrl == null) {
                        enrichedContentRepository.getCoverArt(
                            title = hold.title,
                            author = hold.author,
                            isbn = hold.isbn,
                            size = "M",
                            upcNumber = hold.upc,
                            oclcNumber = hold.oclc
                        )
                    } else
                        imageRepository.getImage(url = hold.coverImageUrl)
                },
                onSuccess = { bitmap: Bitmap ->
                    hold.coverArt.bitmap.value = bitmap
                },
                onFail = {
                }
            )
        }
    }

    /**
     * The clicked hold travels as the navigation data for the details screen.
     */
    fun onAccountHoldClick(accountHold: AccountHold) {
        _navigateToFragment.postValue(
            NavigateToFragment(
                dest = HoldDetailsFragment::class,
                data = accountHold
            )
        )
    }
}
