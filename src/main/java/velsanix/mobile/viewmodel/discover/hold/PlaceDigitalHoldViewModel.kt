package velsanix.mobile.viewmodel.discover.hold

import android.app.Application
import android.util.Patterns
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.R
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.ui.account.holds.HoldsFragment
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * ViewModel for the place hold sheet of digital items.
 */
open class PlaceDigitalHoldViewModel(
    private val application: Application,
    private val searchRepository: SearchRepository
) : BaseViewModel(application) {

    // Passed in search result to place hold for
    private val _searchResult: LiveEvent<SearchResult> = LiveEvent()
    /**
     * holdItem reads its ercId from this holder's current value, so a hold can only be placed
     * after onStartup has posted a result.
     */
    val searchResult: LiveData<SearchResult> = _searchResult

    // Event to close the place hold sheet
    private val _closeHoldSheet: LiveEvent<Unit> = LiveEvent()
    val closeHoldSheet: LiveData<Unit> = _closeHoldSheet

    // Flag to determine if submit button should be enabled
    private val _submitButtonEnabled: LiveEvent<Boolean> = LiveEvent()
    val submitButtonEnabled: LiveData<Boolean> = _submitButtonEnabled

    // To show loading while placing a hold
    private val _holdLoadingState: LiveEvent<LoadState> = LiveEvent()
    val holdLoadingState: LiveData<LoadState> = _holdLoadingState
    /**
     * Initial state for the UI to use before any loading event has been posted.
     */
    val defaultHoldLoadingState: LoadState.None = LoadState.None()

    // To show a retry alert if place hold fails
    private val _showFailureRetryAlert: LiveEvent<Boolean> = LiveEvent()
    val showFailureRetryAlert: LiveData<Boolean> = _showFailureRetryAlert

    // Used when email validation fails, it will show the error text below email input
    private val _emailErrorMessage: LiveEvent<String> = LiveEvent()
    val emailErrorMessage: LiveData<String> = _emailErrorMessage
    val defaultEmailErrorMessage: String = ""

    // Flag to determine if auto checkout switch should be enabled
    private val _showAutoCheckoutSwitch: LiveEvent<Boolean> = LiveEvent()
    val showAutoCheckoutSwitch: LiveData<Boolean> = _showAutoCheckoutSwitch

    // Navigate to the holds fragment
    private val _navigateToFragment: LiveEvent<NavigateToFragment<*, *>> = LiveEvent()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

    // Compose state of the email input text
    val email: MutableState<String> = mutableStateOf(value = "")

    // Compose state of the auto checkout switch input
    val autoCheckoutSelection: MutableState<Boolean> = mutableStateOf(value = false)

    /**
     * Submit stays disabled until updateEmailString sees non-blank input.
     */
    var defaultSubmitButtonEnabled: Boolean = false
        private set
    private var hasBeenInitialized = false


    /**
     * Will set [SearchResult] to be used for the hold operation.
     * It will also handle flag to show the auto checkout switch
     */
    open fun onStartup(data: SearchResultItemAvailability?) {
        // Startup runs only once per ViewModel, so calling it again keeps the values already
        // posted.
        if (!hasBeenInitialized) {
            hasBeenInitialized = true
            // With null data nothing is posted, so holdItem finds no ercId and does nothing.
            data?.run {
                _searchResult.postValue(this.searchResult)
                // Posts null when itemAvailability is missing, not false.
                _showAutoCheckoutSwitch.postValue(this.itemAvailability?.autoCheckoutSupported)
            }
        }
    }

    /**
     * Stores the email string entered by the user and clears the error message
     */
    open fun updateEmailString(value: String) {
        // The stored email is trimmed, so surrounding spaces do not fail validation. Blank input
        // still counts as blank either way.
        email.value = value.trim()
        _emailErrorMessage.postValue("")

        // If field is not empty enable submit button
        _submitButtonEnabled.postValue(value.isNotBlank())
    }

    open fun onDismiss() {
        _closeHoldSheet.postValue(Unit)
    }

    /**
     * Validates the email string with regex and places the hold if it is valid.
     */
    open fun onSubmitClicked() {
        //validate emailString to make sure it's a valid email
        val emailRegEx = Patterns.EMAIL_ADDRESS
        if (emailRegEx.matcher(email.value).matches()) {
            holdItem()
        } else {
            // show error
            _emailErrorMessage.postValue(application.getString(R.string.place_hold_error_invalid_email))
        }
    }

    /**
     * Call the place hold API.
     * Will then show a retry alert if the attempt fails.
     */
    open fun holdItem() {
        // verifies ercId is available to be used to place a hold
        _searchResult.value?.ercId?.let { ercId ->
            // verifies email is entered in the data
            if (email.value.isNotBlank()) {

                // This runs on the IO dispatcher, so every state update in it uses postValue.
                viewModelScope.launch(dispatchIO) {
                    // Loading is posted before the request starts. Success moves it to Loaded, and
                    // failure to Error, which keeps the form, and raises the retry alert.
                    _holdLoadingState.postValue(LoadState.Loading())

                    apiCall(
                            call = { searchRepository.holdDigitalItem(ercId, email.value, autoCheckoutSelection.value) },
                            onSuccess = {
                                _holdLoadingState.postValue(LoadState.Loaded())
                            },
                            onFail = {
                                _holdLoadingState.postValue(LoadState.Error(null))
                                _showFailureRetryAlert.postValue(true)
                            })
                }
            }
        }
    }

    /**
     * Close the alert shown if a hold attempt fails
     */
    open fun closeFailureRetryAlert() {
        // Assigning value directly means this must be called on the main thread.
        _showFailureRetryAlert.value = false
    }

    /**
     * Will close and redirect the view to the HoldsFragment screen.
     */
    open fun manageHoldsClick() {
        _closeHoldSheet.postValue(Unit)
        // The sheet-close event and the navigation event are posted as two separate one-shot
        // events.
        _navigateToFragment.postValue(
            NavigateToFragment(
                HoldsFragment::class,
                data = true
            )
        )
    }
}
