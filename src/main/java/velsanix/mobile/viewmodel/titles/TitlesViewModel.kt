package velsanix.mobile.viewmodel.titles

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import java.time.Instant
import kotlinx.coroutines.launch
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.model.account.AccountSummaryFees
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.account.checkouts.CheckoutsFragment
import velsanix.mobile.ui.account.checkouts.details.CheckoutDetailsFragment
import velsanix.mobile.ui.account.finesAndFees.FinesAndFeesFragment
import velsanix.mobile.ui.account.holds.HoldsFragment
import velsanix.mobile.ui.account.holds.details.HoldDetailsFragment
import velsanix.mobile.ui.discover.DiscoverFragment
import velsanix.mobile.viewmodel.BaseViewModel

open class TitlesViewModel(
    application: Application,
    patronState: PatronState,
    private val profileRepository: ProfileRepository,
    private val enrichedContentRepository: EnrichedContentRepository,
    private val imageRepository: ImageRepository,
    ) : BaseViewModel(application) {

    // Set to true in onStartup(), lets the vm know it has initialized for the first time.
    // Prevents reinitialization
    private var hasInitialized = false

    /**
     * Runs the initial load once per ViewModel instance. getPatronData can still be called
     * directly, and each loader skips data it already has.
     */
    open fun onStartup() {
        if (!hasInitialized) {
            hasInitialized = true
            getPatronData()
        }
    }

    // Pulls patron's summary fees, digital/physical checkouts, digital/physical holds. Only runs when the patron is logged in.
    open fun getPatronData() {
        // isLoggedIn is read at call time, so nothing is fetched for a logged-out patron until
        // this is called again after login.
        if (isLoggedIn.value) {
            getPatronFines()
            getCheckoutList()
            getHoldList()
        }
    }

    open fun openLoginSheet() {
        _openLoginSheet.postValue(Unit)
    }

    val isLoggedIn: MutableState<Boolean> = patronState.isLoggedIn()

    private val _openLoginSheet = LiveEvent<Unit>()
    val openLoginSheet: LiveData<Unit> = _openLoginSheet

    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

    // -------------------------------------------- Checkouts --------------------------------------------

    private val _checkouts = LiveEvent<List<Checkout>>()
    val checkouts: LiveData<List<Checkout>> = _checkouts

    open fun getCheckoutList() {
        // Only do stuff if data is not being assembled and checkouts have not been assembled already
        if ((loadingResources[TitleResources.Checkouts.name] !is LoadState.Loading) && (!_checkouts.isInitialized)) {
            // The guard above skips reloading once any list has been posted to _checkouts, so a
            // later call only retries after a failure where nothing was posted.
            loadingResources[TitleResources.Checkouts.name] = LoadState.Loading()
            viewModelScope.launch(dispatchIO) {
                merge(
                    getData = { listOf(
                        profileRepository.getDigitalCheckouts(),
                        profileRepository.getPhysicalCheckouts())
                    },
                    onResult = { callResults ->
                        // cast each apiResult to a nullable list of checkouts
                        // if it is not a list, that value is null, then check whether any list is non-null
                        val datalist = callResults.map { it.data as? List<Checkout> }
                        if (datalist.any { it != null }) {
                            // at least one list is not null (success)
                            // search for null (error) lists and save any error
                            datalist.indexOfFirst { it == null }.also { errorIndex ->
                                // error index is either 0 (digital checkouts) or 1 (physical checkouts) if not -1
                                // select the resource accordingly, and save the error
                                if (errorIndex != -1) {
                                    // Index 0 means digital and 1 means physical only because of
                                    // the order of the call list above; reordering that list
                                    // breaks this mapping. With two calls and at least one
                                    // success, at most one can be null here.
                                    loadingResources[when (errorIndex) {
                                        0 -> TitleResources.DigitalCheckouts.name
                                        else -> TitleResources.PhysicalCheckouts.name
                                    }] = LoadState.Error(callResults[errorIndex].err?.message)
                                }
                            }
                            // pass the non-null lists as one list to be processed
                            processCheckoutList(datalist.filterNotNull().flatten())
                            // The combined key is marked Loaded even when one source failed; that
                            // partial failure is kept only under the Digital or Physical key.
                            loadingResources[TitleResources.Checkouts.name] = LoadState.Loaded()
                        } else {
                            // all lists are null (error)
                            loadingResources[TitleResources.Checkouts.name] = LoadState.Error(null)
                        }
                    }
                )
            }
        }
    }

    /**
     * Caps cover-art requests, not the list itself. The full sorted list is still posted.
     */
    val maxDisplayedCheckouts = 10

    open fun processCheckoutList(checkoutList : List<Checkout>) {
        // compareBy puts a null dueDate before any date, so checkouts without a due date sort
        // first. Equal dates are then ordered by title.
        val increasingDueDate = compareBy<Checkout> { it.dueDate }

        val totalSortedCheckoutList = checkoutList.sortedWith(
            increasingDueDate
                .thenBy { it.title }
        )
        // postValue is used because this runs on the IO dispatcher, not the main thread.
        _checkouts.postValue(totalSortedCheckoutList)

        // only pull covers for the first 10 checkouts (maxDisplayedCheckouts)
        totalSortedCheckoutList.take(maxDisplayedCheckouts).forEach { checkout ->
            getCoverArt(checkout.coverImageUrl, checkout.title, checkout.author, checkout.isbn, checkout.upc, checkout.oclc, checkout.coverArt.bitmap)
        }
    }

    open fun getCheckoutsByType(getDigital: Boolean) {
        val loadKey = if (getDigital) TitleResources.DigitalCheckouts.name else TitleResources.PhysicalCheckouts.name
        loadingResources[loadKey] = LoadState.Loading()
        viewModelScope.launch(dispatchIO) {
            // The fetched list is added to whatever was last posted, and the whole list is sorted
            // again. Entries are not matched against ones already present.
            apiCall(
                call = {
                    if (getDigital) profileRepository.getDigitalCheckouts()
                    else profileRepository.getPhysicalCheckouts()
                },
                onSuccess = {
                    val existingCheckouts = _checkouts.value ?: listOf()
                    processCheckoutList(existingCheckouts + it)
                    loadingResources[loadKey] = LoadState.Loaded()
                },
                onFail = { error ->
                    loadingResources[loadKey] = LoadState.Error(error.message)
                }
            )
        }
    }

    open fun isCheckoutOverdue(checkout: Checkout): Boolean {
        // An explicit overdue flag wins over the due date. A null flag falls back to comparing
        // dueDate with now, and a null in both gives false.
        return (checkout.overdue ?: checkout.dueDate?.isBefore(Instant.now())) == true
    }


    // -------------------------------------------- Holds --------------------------------------------

    private val _holds = LiveEvent<List<AccountHold>>()
    val holds: LiveData<List<AccountHold>> = _holds

    open fun getHoldList() {
        // Only do stuff if data is not being assembled and holds has not been assembled already
        if ((loadingResources[TitleResources.Holds.name] !is LoadState.Loading) && (!_holds.isInitialized)) {
            loadingResources[TitleResources.Holds.name] = LoadState.Loading()
            viewModelScope.launch(dispatchIO) {
                merge(
                    getData = { listOf(
                        profileRepository.getDigitalHolds(),
                        profileRepository.getPhysicalHolds())
                    },
                    onResult = { callResults ->
                        // cast each apiResult to a nullable list of holds
                        // if it is not a list, that value is null, then check whether any list is non-null
                        val datalist = callResults.map { it.data as? List<AccountHold> }
                        if (datalist.any { it != null }) {
                            // at least one list is not null (success)
                            // search for null (error) lists and save any error
                            datalist.indexOfFirst { it == null }.also { errorIndex ->
                                // error index is either 0 (digital holds) or 1 (physical holds) if not -1
                                // select the resource accordingly, and save the error
                                if (errorIndex != -1) {
                                    // Index 0 means digital and 1 means physical only because of
                                    // the order of the call list above.
                                    loadingResources[when (errorIndex) {
                                        0 -> TitleResources.DigitalHolds.name
                                        else -> TitleResources.PhysicalHolds.name
                                    }] = LoadState.Error(callResults[errorIndex].err?.message)
                                }
                            }
                            // pass the non-null lists as one list to be processed
                            processHoldList(datalist.filterNotNull().flatten())
                            // Marked Loaded even when one source failed; that failure is recorded
                            // only under the Digital or Physical key.
                            loadingResources[TitleResources.Holds.name] = LoadState.Loaded()
                        } else {
                            // all lists are null (error)
                            loadingResources[TitleResources.Holds.name] = LoadState.Error(null)
                        }
                    }
                )
            }
        }
    }

    val maxDisplayedHolds = 10

    open fun processHoldList(holdList : List<AccountHold>) {
        // sort to:
        // have a priority for available holds
        val availableHoldsFirst = compareByDescending<AccountHold> { isHoldAvailable(it) }

        val totalSortedHoldList = holdList.sortedWith(
            availableHoldsFirst
                .thenBy { it.title }
        )
        _holds.postValue(totalSortedHoldList)

        // only pull covers for the first 10 holds (maxDisplayedHolds)
        totalSortedHoldList.take(maxDisplayedHolds).forEach { hold ->
            getCoverArt(hold.coverImageUrl, hold.title, hold.author, hold.isbn, hold.upc, hold.oclc, hold.coverArt.bitmap)
        }
    }

    open fun getHoldsByType(getDigital: Boolean) {
        val loadKey = if (getDigital) TitleResources.DigitalHolds.name else TitleResources.PhysicalHolds.name
        loadingResources[loadKey] = LoadState.Loading()
        viewModelScope.launch(dispatchIO) {
            // The fetched holds are added to the last posted list and re-sorted. Entries are not
            // matched against ones already present.
            apiCall(
                call = {
                    if (getDigital) profileRepository.getDigitalHolds()
                    else profileRepository.getPhysicalHolds()
                },
                onSuccess = {
                    val existingHolds = _holds.value ?: listOf()
                    processHoldList(existingHolds + it)
                    loadingResources[loadKey] = LoadState.Loaded()
                },
                onFail = { error ->
                    loadingResources[loadKey] = LoadState.Error(error.message)
                }
            )
        }
    }

    open fun isHoldAvailable(hold: AccountHold): Boolean {
        return hold.available == true
    }

    open fun navigateToHoldList() {
        _navigateToFragment.postValue(NavigateToFragment(HoldsFragment::class, null))
    }

    open fun navigateToHold(hold: AccountHold) {
        _navigateToFragment.postValue(NavigateToFragment(HoldDetailsFragment::class, hold))
    }

    open fun navigateToDiscover() {
        _navigateToFragment.postValue(NavigateToFragment(DiscoverFragment::class, null))
    }

    open fun navigateToCheckoutList() {
        _navigateToFragment.postValue(NavigateToFragment(CheckoutsFragment::class, null))
    }

    open fun navigateToCheckout(checkout: Checkout) {
        _navigateToFragment.postValue(NavigateToFragment(CheckoutDetailsFragment::class, checkout))
    }

    // -------------------------------------------- Fines --------------------------------------------

    val loadingResources: SnapshotStateMap<String, LoadState> = mutableStateMapOf<String, LoadState>()

    val patronFees = mutableStateOf<AccountSummaryFees?>(null)

    /**
     * Keys in loadingResources are these names as strings. The Checkouts and Holds keys track the
     * combined load, while the Digital and Physical keys track each source separately.
     */
    enum class TitleResources {
        AccountSummary,
        Checkouts,
        DigitalCheckouts,
        PhysicalCheckouts,
        Holds,
        DigitalHolds,
        PhysicalHolds
        }

    open fun navigateToFinesScreen() {
        // patronFees may still be null if the summary has not loaded yet, and it is passed on as
        // is.
        _navigateToFragment.postValue(NavigateToFragment(FinesAndFeesFragment::class, patronFees.value))
    }

    open fun getPatronFines() {
        // Only call the API if the data isn't loading and wasn't loaded before
        if (loadingResources[TitleResources.AccountSummary.name] is LoadState.Loading
            || patronFees.value != null) {
            // Skips while a request is in flight or once fees are set. A failed load leaves
            // patronFees null, so a later call retries.
            return
        }
        loadingResources[TitleResources.AccountSummary.name] = LoadState.Loading()
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { profileRepository.getSummary() },
                { summary ->
                    patronFees.value = summary.fees
                    loadingResources[TitleResources.AccountSummary.name] = LoadState.Loaded() },
                { error -> loadingResources[TitleResources.AccountSummary.name] = LoadState.Error(error.message) }
            )
        }
    }

    open fun getCoverArt(coverImageUrl : String?, title: String?, author: String?, isbn: String?, upc: String?, oclc: String?, coverArt: MutableState<Bitmap?>) {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { coverImageUrl?.let { imageRepository.getImage(coverImageUrl) } ?: enrichedContentRepository.getCoverArt(title, author, isbn, "M", upc, oclc, ) },
                { coverArt.value = it },
                {}
            )
        }
    }

}
