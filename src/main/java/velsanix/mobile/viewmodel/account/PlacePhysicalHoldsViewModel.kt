/*
 * Backs the sheet for placing a physical hold. onStartup copies the item, availability and
 * optional copy from PlacePhysicalHoldDetails, picks a default pickup location and volume, then
 * posts LoadState.None to show the contents. Pickup-location and volume choices flow through
 * selectedInstitutionId and selectedVolume, and each selection handler then calls
 * enableSubmitButton so submitEnabled follows the required fields. onSubmit places a copy hold
 * when a copy was given and a title hold otherwise, reporting progress through loadingState. Each
 * bottom sheet moves OPENING, OPEN, CLOSING, CLOSED, with the after callbacks confirming each
 * transition.
 */
package velsanix.mobile.viewmodel.account

import android.app.Application

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent

import kotlinx.coroutines.launch

import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.search.AvailabilityCopy
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.interceptors.ConnectivityInterceptor
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.InstitutionState
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.account.holds.HoldsFragment
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.SheetStateEnum

class PlacePhysicalHoldsViewModel(
    application: Application,
    private val profileRepository: ProfileRepository,
    private val patronState: PatronState,
    private val institutionState: InstitutionState,
    private val appPrefs: AppPrefs
) : BaseViewModel(application) {

    // Item to place a hold for
    var holdItem: SearchResult? = null

    // Item availability data
    private var availability: ItemAvailability? = null

    // Specified copy placing the hold for
    private var bookCopy: AvailabilityCopy? = null


    // Checked in favor of disabling the submit button until a selection has been made for each required field
    var defaultSubmitEnabled = false
        private set

    // Force closing the sheet containing this view model
    private val _closeSheet = LiveEvent<Unit>()
    val closeSheet: LiveData<Unit> = _closeSheet

    // Navigate to a different activity or fragment
    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

    // Changing the state of the pickup locations bottom sheet
    private val _pickupLocationSheetState = LiveEvent<SheetStateEnum>()
    val pickupLocationSheetState: LiveData<SheetStateEnum> = _pickupLocationSheetState
    /**
     * Starting value for the UI, since the LiveEvent holds nothing until the first post.
     */
    val defaultPickupLocationSheetState = SheetStateEnum.CLOSED

    // Changing the state of the volumes bottom sheet
    private val _volumesSheetState = LiveEvent<SheetStateEnum>()
    val volumesSheetState: LiveData<SheetStateEnum> = _volumesSheetState
    val defaultVolumesSheetState = SheetStateEnum.CLOSED

    // Placing the hold call is loading or has completed
    internal val _loadingState = LiveEvent<LoadState>()
    val loadingState: LiveData<LoadState> = _loadingState
    val defaultLoadingState = LoadState.None()

    // Preventing user selection until required fields have a value selected
    private val _submitEnabled = LiveEvent<Boolean>()
    val submitEnabled: LiveData<Boolean> = _submitEnabled

    // Temporary error
    internal val _temporaryError = LiveEvent<Unit>()
    val temporaryError: LiveData<Unit> = _temporaryError

    // Currently selected institution ID
    internal var selectedInstitutionId: String = ""
        set(value) {
            // The property initializer writes the backing field directly, so this setter runs only
            // on later assignments, after selectedPickupLocation exists.
            field = value
            // Keeps the shown name in step with the ID; an unknown ID is shown as the raw ID, and
            // an empty ID shows an empty name, which keeps submit disabled.
            selectedPickupLocation.value = ilsInstitutionIdToDisplayName()
        }

    // Currently selected pickup location
    val selectedPickupLocation = mutableStateOf("")
    val selectedVolume = mutableStateOf("")


    // Function calls
    fun onStartup(holdDetails: PlacePhysicalHoldDetails?) {
        // With null details nothing is set and LoadState.None is never posted here.
        holdDetails?.let {

            holdItem = holdDetails.item
            availability = holdDetails.availability
            bookCopy = holdDetails.copy


            // Set pickup location for the item's library if copy is provided otherwise set to first pickup location
            val ilsInstitutionId = bookCopy?.let {
                // A copy's key is matched against pickup location IDs; with no match the first
                // pickup location is used, and with no locations at all the ID becomes empty.
                institutionState.pickupLocations.find { it?.ilsInstitutionId == bookCopy!!.key }?.ilsInstitutionId
            } ?: institutionState.pickupLocations.firstOrNull()?.ilsInstitutionId ?: ""

            selectedInstitutionId = ilsInstitutionId

            // Select volume if there is only one volume
            selectedVolume.value = availability?.volumes?.singleOrNull() ?: ""

            enableSubmitButton()

            // Unblock display of the sheet's contents
            _loadingState.postValue(LoadState.None())
        }
    }

    fun enableSubmitButton() {
        // Volume is required only when volumes exist. Example: volumes [] and location "Main"
        // gives true; volumes ["v.1","v.2"] with no volume chosen gives false.
        _submitEnabled.postValue((volumes.isEmpty() || selectedVolume.value.isNotBlank()) && selectedPickupLocation.value.isNotBlank())
    }

    fun closePlaceHoldSheet() {
        _closeSheet.postValue(Unit)
    }

    fun closePickupLocationSheet() {
        // The UI is expected to finish the animation and call afterClosePickupLocationSheet to
        // reach CLOSED.
        _pickupLocationSheetState.postValue(SheetStateEnum.CLOSING)
    }

    fun afterOpenPickupLocationSheet() {
        _pickupLocationSheetState.postValue(SheetStateEnum.OPEN)
    }

    fun afterClosePickupLocationSheet() {
        _pickupLocationSheetState.postValue(SheetStateEnum.CLOSED)
    }

    fun closeVolumesSheet() {
        _volumesSheetState.postValue(SheetStateEnum.CLOSING)
    }

    fun afterOpenVolumesSheet() {
        _volumesSheetState.postValue(SheetStateEnum.OPEN)
    }

    fun afterCloseVolumesSheet() {
        _volumesSheetState.postValue(SheetStateEnum.CLOSED)
    }

    fun onSelectPickupLocation() {
        _pickupLocationSheetState.postValue(SheetStateEnum.OPENING)
    }

    fun onSelectVolume() {
        _volumesSheetState.postValue(SheetStateEnum.OPENING)
    }

    fun onPickupLocationSelected(pickupLocation: String) {
        // Update institutionId to match that of the selected pickup location
        val ilsInstitutionId =
            institutionState.pickupLocations.find { it?.name == pickupLocation }?.ilsInstitutionId
                ?: ""

        // An unmatched name yields "", and with duplicate names the first match wins.
        selectedInstitutionId = ilsInstitutionId
        enableSubmitButton()
        closePickupLocationSheet()
    }

    fun onVolumeSelected(volume: String) {
        selectedVolume.value = volume
        enableSubmitButton()
        closeVolumesSheet()
    }

    private fun ilsInstitutionIdToDisplayName(): String {
        return institutionState.pickupLocations.find { it?.ilsInstitutionId == selectedInstitutionId }?.name
            ?: selectedInstitutionId
    }

    fun onManageHoldsSelected() {
        _navigateToFragment.postValue(NavigateToFragment(HoldsFragment::class, null))
    }

    fun onTemporaryErrorClosed() {
        // Posts null rather than the Unit used when an error is raised.
        _temporaryError.postValue(null)
    }

    fun onSubmit() {
        viewModelScope.launch(dispatchIO) {
            // Runs on the IO dispatcher, so postValue is used for every update from here.
            _loadingState.postValue(LoadState.Loading())

            // A given copy means a hold on that exact copy by barcode; otherwise the hold is on
            // the title by cataloging key, with the chosen volume.
            if (bookCopy != null) {
                apiCall(
                    { profileRepository.placeCopyHold(selectedInstitutionId, bookCopy?.barcode?: "") },
                    { _loadingState.postValue(LoadState.Loaded()) },
                    { throwable ->
                            if (throwable is ConnectivityInterceptor.NoInternetConnectionException) {
                                // A lost connection shows a temporary error and returns the sheet
                                // to idle, so the user can submit again.
                                _temporaryError.postValue(Unit)
                                _loadingState.postValue(LoadState.None())
                            } else {
                                // Any other failure ends in the error state.
                                _loadingState.postValue(LoadState.Error(null))
                            }
                        }
                )
            } else {
                apiCall(
                    { profileRepository.placeTitleHold(
                        holdItem?.catalogingKey ?: "",
                        selectedInstitutionId,
                        selectedVolume.value.ifBlank { null })
                    },
                    { _loadingState.postValue(LoadState.Loaded()) },
                    { throwable ->
                            if (throwable is ConnectivityInterceptor.NoInternetConnectionException) {
                                _temporaryError.postValue(Unit)
                                _loadingState.postValue(LoadState.None())
                            } else {
                                _loadingState.postValue(LoadState.Error(null))
                            }
                        }
                )
            }
        }
    }


    // View data accessors
    val pickupLocations: List<String?>
        get() = institutionState.pickupLocations.map { it.name }

    /**
     * Empty when availability is missing, which makes the volume optional in enableSubmitButton.
     */
    val volumes: List<String?>
        get() = availability?.volumes ?: emptyList()

    /**
     * True only when the volume list exists and has at least one entry.
     */
    val showVolumes: Boolean
        get() = availability?.volumes.isNullOrEmpty().not()

    /**
     * Null for title holds, where no copy was given.
     */
    val callNumber: String?
        get() = bookCopy?.callNumber


    /**
     * Read from the app config on each access.
     */
    val brandColor
        get() = appPrefs.appConfig.brandColor

}
