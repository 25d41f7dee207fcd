package velsanix.mobile.viewmodel.discover.checkout

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent

import kotlinx.coroutines.launch

import velsanix.mobile.R
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.discover.DigitalCheckoutAccessAppEnum
import velsanix.mobile.model.discover.DigitalCheckoutResponse
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.model.search.DigitalChildItem
import velsanix.mobile.model.search.DigitalFormat
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.interceptors.ConnectivityInterceptor
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.ui.account.checkouts.CheckoutsFragment
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * ViewModel for the checkout sheet of digital items: the patron picks a format (and a volume, for a
 * title made of parts) and checks the item out.
 *
 * @param repository checks the item out and reads its parts
 * @param imageRepository loads the cover images of the parts
 */
open class CheckoutViewModel(
    private val application: Application,
    private val repository: SearchRepository,
    private val imageRepository: ImageRepository,
) : BaseViewModel(application) {

    var searchResult: SearchResult? = null
        private set

    // The formats the item can be checked out in
    val formats: MutableState<List<DigitalFormat>> = mutableStateOf(emptyList())
    val selectedFormat: MutableState<DigitalFormat?> = mutableStateOf(null)

    // The parts of a title made of parts; empty otherwise
    val volumes: MutableState<List<DigitalChildItem>> = mutableStateOf(emptyList())
    val selectedVolume: MutableState<DigitalChildItem?> = mutableStateOf(null)
    val volumeCovers = mutableStateMapOf<String, Bitmap>()

    /**
     * None shows the form, Loaded the success view and Error the failure view with the message it
     * carries.
     */
    val checkoutLoadingState: MutableState<LoadState> = mutableStateOf(LoadState.None())

    // The answer of a successful checkout
    var checkoutResponse: DigitalCheckoutResponse? = null
        private set

    private val _closeSheet = LiveEvent<Unit>()
    val closeSheet: LiveData<Unit> = _closeSheet

    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

    private val _onUserIntent = LiveEvent<Intent>()
    val onUserIntent: LiveData<Intent> = _onUserIntent

    // No connection: the form stays and a temporary message is shown
    private val _temporaryError = LiveEvent<Unit>()
    val temporaryError: LiveData<Unit> = _temporaryError

    private var hasBeenInitialized = false

    /**
     * Startup runs once per ViewModel. A single format is chosen at once; the parts are loaded when
     * the title has any.
     */
    open fun onStartup(data: SearchResultItemAvailability?) {
        if (hasBeenInitialized) return
        hasBeenInitialized = true
        searchResult = data?.searchResult
        formats.value = data?.itemAvailability?.formats.orEmpty()
        selectedFormat.value = formats.value.singleOrNull()
        if (data?.itemAvailability?.hasChildItems == true) getVolumes()
    }

    private fun getVolumes() {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { repository.getDigitalChildItems(searchResult?.ercId, 0, VOLUME_PAGE_SIZE) },
                { result ->
                    volumes.value = result.childItems
                    selectedVolume.value = result.childItems.singleOrNull()
                    result.childItems.forEach { getVolumeCover(it) }
                },
                { checkoutLoadingState.value = LoadState.Error(it.message) }
            )
        }
    }

    private fun getVolumeCover(volume: DigitalChildItem) {
        val url = volume.coverImageUrl ?: return
        viewModelScope.launch(dispatchIO) {
            apiCall({ imageRepository.getImage(url) }, { volumeCovers[volume.id] = it }, { })
        }
    }

    /**
     * Submit needs a format, and a volume when the title has parts.
     */
    val submitEnabled: Boolean
        get() = selectedFormat.value != null && (volumes.value.isEmpty() || selectedVolume.value != null)

    open fun onFormatSelected(format: DigitalFormat) {
        selectedFormat.value = format
    }

    open fun onVolumeSelected(volume: DigitalChildItem) {
        selectedVolume.value = volume
    }

    /**
     * A part is checked out through its own access path, any other title through the format's.
     * A refusal shows the server's message.
     */
    open fun onSubmit() {
        if (!submitEnabled) return
        val accessPath = selectedVolume.value?.accessUrl ?: selectedFormat.value?.accessUrl
        checkoutLoadingState.value = LoadState.Loading()
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { repository.checkoutDigitalItem(accessPath) },
                {
                    checkoutResponse = it
                    checkoutLoadingState.value = LoadState.Loaded()
                },
                { throwable ->
                    if (throwable is ConnectivityInterceptor.NoInternetConnectionException) {
                        _temporaryError.postValue(Unit)
                        checkoutLoadingState.value = LoadState.None()
                    } else {
                        checkoutLoadingState.value = LoadState.Error(
                            throwable.message ?: application.getString(R.string.checkout_failure_message)
                        )
                    }
                }
            )
        }
    }

    /**
     * Opens the checked-out title: the Android app's link if the server gave one, else the browser
     * link, else the checkout's url.
     */
    open fun onAccessClick() {
        val response = checkoutResponse ?: return
        val link = listOf(DigitalCheckoutAccessAppEnum.ANDROID, DigitalCheckoutAccessAppEnum.BROWSER)
            .firstNotNullOfOrNull { type -> response.accessApps.find { it.type == type }?.appLink }
            ?: response.url
            ?: return
        _onUserIntent.postValue(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Closes the sheet and opens the digital checkouts.
     */
    open fun onManageCheckoutsClick() {
        _closeSheet.postValue(Unit)
        _navigateToFragment.postValue(NavigateToFragment(CheckoutsFragment::class, true))
    }

    /**
     * Leaves the failure view for the form, so the patron can try again.
     */
    open fun onReturnClick() {
        checkoutLoadingState.value = LoadState.None()
    }

    open fun onTemporaryErrorClosed() {
        _temporaryError.postValue(null)
    }

    open fun onDismiss() {
        _closeSheet.postValue(Unit)
    }

    companion object {
        const val VOLUME_PAGE_SIZE = 100
    }
}
