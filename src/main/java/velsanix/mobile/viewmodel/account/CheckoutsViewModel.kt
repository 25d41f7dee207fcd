/*
 * Loads digital and physical checkouts together, caches both lists and shows one at a time.
 * Loading, back and navigation signals are LiveEvents, so each posted value reaches observers
 * once. onStartup decides whether to load. getCheckouts fills both caches, picks which list to
 * show, then starts a cover-art fetch for every loaded checkout.
 */
package velsanix.mobile.viewmodel.account

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.CheckoutsState
import velsanix.mobile.ui.account.checkouts.details.CheckoutDetailsFragment
import velsanix.mobile.ui.discover.DiscoverFragment
import velsanix.mobile.viewmodel.BaseViewModel

open class CheckoutsViewModel(
    application: Application,
    private val profileRepository: ProfileRepository,
    private val enrichedContentRepository: EnrichedContentRepository,
    private val imageRepository: ImageRepository,
    private val checkoutsState: CheckoutsState,
) : BaseViewModel(application) {

    private val _onBackPress = LiveEvent<Unit>()
    val onBackPress: LiveData<Unit> get() = _onBackPress

    private val _checkouts = LiveEvent<List<Checkout>>()
    val checkouts: LiveData<List<Checkout>> get() = _checkouts

    private val _loadingState = LiveEvent<LoadState>()
    val loadingState: LiveData<LoadState> get() = _loadingState

    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> get() = _navigateToFragment

    /**
     * getCheckouts sets this false when the list not shown came back empty, or in the error case;
     * when both lists are empty it keeps its earlier value.
     */
    var checkoutsToggle: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Null means the response held no usable list, because the cast in getCheckouts failed; empty
     * means it loaded with no items.
     */
    private var physicalCheckouts: List<Checkout>? = emptyList()
    private var digitalCheckouts: List<Checkout>? = emptyList()

    var selectedIndexSegmentedControl: MutableState<Int> = mutableStateOf<Int>(0)
    /**
     * Stops onStartup from loading again on later calls unless the shared reload flag is set.
     */
    private var isInitialized: Boolean = false

    /**
     * showDigitalList true selects segment 1, false selects segment 0, and null keeps the current
     * selection.
     */
    open fun onStartup(showDigitalList: Boolean?) {
        if (!isInitialized || checkoutsState.reloadList) {
            showDigitalList?.let {
                selectedIndexSegmentedControl.value = if (it) 1 else 0
            }
            isInitialized = true

            checkoutsState.reloadList = false

            getCheckouts()
        }
    }

    open fun onDismiss() {
        _onBackPress.postValue(Unit)
    }

    fun navigateToDiscover() {
        _navigateToFragment.postValue(
            NavigateToFragment(
                DiscoverFragment::class,
                null
            )
        )
    }

    /**
     * Posts the cached list as it is, so a list that failed to load is posted as null.
     */
    fun showDigitalCheckouts(show: Boolean) {
        if (show) {
            _checkouts.postValue(digitalCheckouts)
        } else {
            _checkouts.postValue(physicalCheckouts)
        }
    }

    fun getCheckouts() {
        _loadingState.postValue(LoadState.Loading())

        // The code below reads the digital list at index 0 and the physical list at index 1,
        // matching the order of this list.
        viewModelScope.launch(dispatchIO) {
            merge({
                listOf(
                    profileRepository.getDigitalCheckouts(),
                    profileRepository.getPhysicalCheckouts()
                )
            }) { result ->

                _loadingState.postValue(LoadState.None())

                // The safe cast gives null when data is null or is not a list.
                digitalCheckouts = result[0].data as? List<Checkout>
                physicalCheckouts = result[1].data as? List<Checkout>

                // Otherwise neither list could be loaded in a usable form.
                if ((physicalCheckouts?.isNotEmpty() == true || digitalCheckouts != null) &&
                    (digitalCheckouts?.isNotEmpty() == true || physicalCheckouts != null)) {
                    // If physical is [a] and digital is null, the code shows physical with the
                    // toggle on. If physical is empty and digital is null, it goes to the error
                    // branch. If both lists are empty, it posts an empty list.
                    if (physicalCheckouts?.isNotEmpty() == true) {
                        checkoutsToggle.value = digitalCheckouts == null || digitalCheckouts?.count() != 0
                        showDigitalCheckouts(false)
                    } else if (digitalCheckouts?.isNotEmpty() == true) {
                        checkoutsToggle.value = (physicalCheckouts == null || physicalCheckouts?.count() != 0)
                        showDigitalCheckouts(true)
                    } else {
                        _checkouts.postValue(emptyList())
                    }
                } else {
                    checkoutsToggle.value = false
                    _loadingState.postValue(LoadState.Error(null))
                }


                // Cover art is fetched for both lists, not just the one shown.
                digitalCheckouts?.forEach { getCoverArt(it) }
                physicalCheckouts?.forEach { getCoverArt(it) }
            }
        }
    }

    /**
     * A checkout with no coverImageUrl is looked up by title, author and identifiers. The bitmap
     * is stored in the checkout object itself, so lists already posted show it. Failures are
     * ignored.
     */
    open fun getCoverArt(checkout: Checkout) {
        viewModelScope.launch(dispatchIO) {
            apiCall({
                if (checkout.coverImageUrl == null) {
                    enrichedContentRepository.getCoverArt(
                        checkout.title,
                        checkout.author,
                        checkout.isbn,
                        "M",
                        checkout.upc,
                        checkout.oclc
                    )
                } else {
                    imageRepository.getImage(
                        checkout.coverImageUrl
                    )
                }
            }, { bitmap ->
                checkout.coverArt.bitmap.value = bitmap
            }, { })
        }
    }

    open fun onDigitalCheckoutClick(checkout: Checkout) {
        _navigateToFragment.postValue(
            NavigateToFragment(
                CheckoutDetailsFragment::class,
                checkout
            )
        )
    }
}
