package velsanix.mobile.viewmodel.itemDetails

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.discover.SearchForField
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.model.search.AvailabilityCopy
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.SearchField
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.model.search.SearchResultField
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.discover.DiscoverFragment
import velsanix.mobile.ui.discover.availability.AvailabilityFragment
import velsanix.mobile.utils.location.getUserLocation
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.SheetStateEnum.CLOSED
import velsanix.mobile.viewmodel.SheetStateEnum.CLOSING
import velsanix.mobile.viewmodel.SheetStateEnum.OPEN
import velsanix.mobile.viewmodel.SheetStateEnum.OPENING

/**
 * Loads additional details, cover art, summary and availability for one SearchResult. Most outputs
 * are LiveEvent streams, so a new observer is not given an old value again.
 */
class ItemDetailsViewModel(
    private val application: Application,
    private val searchRepository: SearchRepository,
    private val enrichedContentRepository: EnrichedContentRepository,
    patronState: PatronState
) : BaseViewModel(application) {

    /**
     * This is set only by the first onStartup call that passes a result. Later calls keep it, so
     * nothing is fetched again.
     */
    var searchResult: SearchResult? = null

    // Is the additional details section expanded?
    private val _isAdditionalDetailsExpanded = LiveEvent<Boolean>()
    val isAdditionalDetailsExpanded: LiveData<Boolean> = _isAdditionalDetailsExpanded
    var defaultIsAdditionalDetailsExpanded = false
        private set

    // Is the book summary section expanded?
    private val _isBookSummaryExpanded = LiveEvent<Boolean>()
    val isBookSummaryExpanded: LiveData<Boolean> = _isBookSummaryExpanded
    val defaultIsBookSummaryExpanded = true

    // Let the Activity know that we're backing out
    private val _onBackPressed = LiveEvent<Unit>()
    val onBackPressed: LiveData<Unit> = _onBackPressed

    // Navigate to Discover Fragment or Availability Fragment
    private val _navigateToFragment = LiveEvent<NavigateToFragment<*, *>>()
    val navigateToFragment: LiveData<NavigateToFragment<*, *>> = _navigateToFragment

    // Opened/closed state of the bottom sheet
    private val _bottomSheetState = LiveEvent<SheetStateEnum>()
    val bottomSheetState: LiveData<SheetStateEnum> = _bottomSheetState
    val defaultBottomSheetState = CLOSED

    // Ask to place a physical hold
    private val _onPlacePhysicalHold = LiveEvent<PlacePhysicalHoldDetails>()
    val onPlacePhysicalHold: LiveData<PlacePhysicalHoldDetails> = _onPlacePhysicalHold

    // Properties for field selector sheet
    private val _sheetHeader = LiveEvent<String>()
    val sheetHeader: LiveData<String> = _sheetHeader
    private val _sheetList = LiveEvent<List<String>>()
    val sheetList: LiveData<List<String>> = _sheetList

    // The list of additional details
    private val _additionalDetailsList =
        LiveEvent<List<Pair<Pair<String?, String>, Pair<Boolean, List<SearchResultField>>>>>()
    /**
     * Each entry is ((translated label or null, field id), (starts expanded, field values)).
     */
    val additionalDetailsList: LiveEvent<List<Pair<Pair<String?, String>, Pair<Boolean, List<SearchResultField>>>>> =
        _additionalDetailsList

    // Item availability
    private val _itemAvailability = LiveEvent<ItemAvailability>()
    val itemAvailability: LiveData<ItemAvailability> = _itemAvailability

    // Open the login sheet
    private val _openLoginSheet = LiveEvent<Unit>()
    val openLoginSheet: LiveData<Unit> = _openLoginSheet

    // Open the checkout sheet
    private val _openCheckoutSheet = LiveEvent<SearchResultItemAvailability>()
    val openCheckoutSheet: LiveData<SearchResultItemAvailability> = _openCheckoutSheet

    // Place a digital hold prompt
    private val _onPlaceDigitalHold = LiveEvent<SearchResultItemAvailability>()
    val onPlaceDigitalHold: LiveData<SearchResultItemAvailability> = _onPlaceDigitalHold

    // Is the patron logged in?
    val isLoggedIn: MutableState<Boolean> = patronState.isLoggedIn()

    /**
     * Both lists are replaced on every onStartup call, even when searchResult is kept.
     */
    private var searchableFieldList: List<SearchField>? = null
    private var fieldTranslations: List<SearchField>? = null

    /**
     * The three sections load and fail independently. onRefreshClick retries only those in Error,
     * and None means the load never started.
     */
    data class ItemDetailLoadingStatus(
        val additionalDetails: MutableState<LoadState> = mutableStateOf(LoadState.None()),
        val summary: MutableState<LoadState> = mutableStateOf(LoadState.None()),
        val availability: MutableState<LoadState> = mutableStateOf(LoadState.None())
    )

    val itemDetailLoadingStatus: ItemDetailLoadingStatus = ItemDetailLoadingStatus()

    private var sheetFieldId: String? = null

    /**
     * These ids are left out of the additional details list.
     */
    private val keysToExcludeFromAD = listOf(
        "SERIES",
        "LANGUAGE",
        "ISBN",
        "FORMAT",
        "SUBJECT",
        "PUBDATE",
        "EDITION"
    )

    /**
     * Rows for these ids start expanded.
     */
    private val longFields = listOf(
        "ABSTRACT",
        "DESCRIPTION",
        "GENERAL_NOTE"
    )

    /**
     * A field can start a search only if its id is listed here and also appears in
     * searchableFieldList.
     */
    private val searchableFieldIds = listOf(
        "SERIES",
        "SUBJECT",
        "AUTHOR"
    )

    /**
     * When the fragment sends in this ViewModel
     */
    fun onStartup(
        searchResult: SearchResult?,
        searchableFields: List<SearchField>?,
        fieldTranslations: List<SearchField>?
    ) {

        // Init the searchable field ID list
        searchableFieldList = searchableFields

        // Init the field translation list
        this.fieldTranslations = fieldTranslations

        // If we don't already have the SearchResult, we're starting up for the first time
        if (this.searchResult == null && searchResult != null) {

            // Set the SearchResult
            this.searchResult = searchResult

            // Get the additional details
            getAdditionalDetails()

            // Get the cover art if it is needed
            getCoverArt()

            // Get the summary
            getSummary()

            // Get the item availability
            getItemAvailability(searchResult)
        }
    }

    /**
     * Get the additional details
     */
    fun getAdditionalDetails() {
        // With no searchResult, nothing runs and the load state stays as it was.
        searchResult?.let {
            itemDetailLoadingStatus.additionalDetails.value = LoadState.Loading()
            viewModelScope.launch(dispatchIO) {
                // Fetches the full record by documentId and copies the first hit's details into
                // searchResult. It then filters, labels and sorts them for display.
                apiCall(
                    call = {
                        searchRepository.search(documentId = it.id)
                    },
                    onSuccess = { searchResults ->

                        val details = searchResults.results[0].additionalDetails.details.value

                        // Set the retrieved additional details in the search result
                        searchResult?.additionalDetails?.details?.value = details

                        // Filter out the ones we're showing in the main list
                        val filteredDetails = details.filterNot { detail ->
                            detail.key in keysToExcludeFromAD
                        }

                        // Convert field IDs to labels
                        val translatedDetails = filteredDetails
                            .map {

                                // Expand long fields by default
                                val isExpanded = longFields.contains(it.key)

                                // Translate field name
                                val fieldName = fieldTranslations
                                    ?.firstOrNull { searchField ->
                                        searchField.id == it.key
                                    }?.value

                                // toMap keys on (label, id), so a later entry with the same pair
                                // replaces an earlier one. The later sortedBy on the nullable
                                // label puts untranslated (null) fields first.
                                Pair(Pair(fieldName, it.key), Pair(isExpanded, it.value))
                            }
                            .toMap()

                        // Send them over to the fragment for display
                        _additionalDetailsList.postValue(
                            translatedDetails
                                .toList()
                                .sortedBy { entry ->
                                    entry.first.first
                                }
                        )

                        itemDetailLoadingStatus.additionalDetails.value = LoadState.Loaded()
                    },
                    onFail = { err ->
                        itemDetailLoadingStatus.additionalDetails.value =
                            LoadState.Error(err.message)
                    }
                )
            }
        }
    }

    /**
     * Check to see if cover art really needs to be fetched
     */
    fun getCoverArt() {
        searchResult?.let { result ->
            if (result.coverArt.bitmap.value == null || (result.ercId == null && result.ercCoverImageUrl == null))
                viewModelScope.launch(dispatchIO) {

                    // Get the cover art
                    apiCall(
                        {
                            enrichedContentRepository.getCoverArt(result)
                        },
                        { bitmap ->
                            searchResult?.coverArt?.bitmap?.value = bitmap
                        },
                        { }
                    )
                }
        }
    }

    /**
     * Get the book summary if the item has an ISBN
     */
    fun getSummary() {
        searchResult?.let { result ->
            result.isbn?.let {
                itemDetailLoadingStatus.summary.value = LoadState.Loading()
                viewModelScope.launch(dispatchIO) {
                    apiCall(
                        {
                            // Get the book summary
                            searchRepository.getSummary(
                                result.ercId,
                                result.catalogingKey
                            )
                        },
                        { summary ->

                            // Save the book summary
                            searchResult?.summary?.summary?.value = summary

                            itemDetailLoadingStatus.summary.value = LoadState.Loaded()
                        },
                        { err ->
                            // Let the user try again
                            itemDetailLoadingStatus.summary.value = LoadState.Error(err.message)
                        }
                    )
                }
            }
        }
    }

    /**
     * So the user can copy the ISBN field
     */
    fun onIsbnCopyClick(clipboardManager: ClipboardManager) {
        // Call this only when searchResult and its ISBN are non-null; `!!` throws otherwise.
        clipboardManager.setText(AnnotatedString(searchResult?.isbn!!))
    }

    /**
     * So the user can expand or collapse additional details
     */
    fun onAdditionalDetailsRowClick(current: Boolean) {
        // setValue must run on the main thread. The new state comes from the caller's current
        // value, not from stored state.
        _isAdditionalDetailsExpanded.value = !current
    }

    /**
     * Let the hosting Activity know that we're backing up/out
     */
    fun onDismiss() {
        _onBackPressed.postValue(Unit)
    }

    /**
     * So the user can expand or collapse the item summary
     */
    fun onBookSummaryRowClick(current: Boolean) {
        _isBookSummaryExpanded.value = !current
    }

    /**
     * So the fragment knows to open the sheet
     */
    fun openSheet() {
        // The sheet cycles OPENING, OPEN, CLOSING, CLOSED, and the fragment reports the end of
        // each animation through afterOpenSheet and afterCloseSheet. postValue delivers only the
        // last of several posts made before the main thread runs.
        _bottomSheetState.postValue(OPENING)
    }

    /**
     * The sheet has finished opening
     */
    fun afterOpenSheet() {
        _bottomSheetState.postValue(OPEN)
    }

    /**
     * So the fragment knows to close the sheet
     */
    fun closeSheet() {
        _bottomSheetState.postValue(CLOSING)
    }

    /**
     * The sheet has finished closing
     */
    fun afterCloseSheet() {
        _bottomSheetState.postValue(CLOSED)
    }

    /**
     * Find a searchable field by its ID
     */
    fun getSearchableFieldById(fieldId: String?): SearchField? {
        // Returns null when onStartup gave no list or no id matches.
        return searchableFieldList?.firstOrNull {
            it.id == fieldId
        }
    }

    /**
     * Find a field translation by its ID
     */
    fun getFieldById(fieldId: String?): SearchField? {
        return fieldTranslations?.firstOrNull {
            it.id == fieldId
        }
    }

    /**
     * A field is searchable if its ID is in the searchable list and a searchable field exists for it
     */
    fun isFieldSearchable(fieldId: String?): Boolean {
        // A null id is never in searchableFieldIds, so it returns false.
        return fieldId in searchableFieldIds && getSearchableFieldById(fieldId) != null
    }

    /**
     * Let the fragment know that we can show/hide the field selector sheet
     */
    fun onFieldClick(
        fieldId: String?,
        values: List<SearchResultField>
    ) {
        // An id with no translation does nothing. More than one value opens the sheet. Otherwise
        // values[0] is searched directly, so values must not be empty. Header and list are set
        // synchronously before openSheet posts, so they are in place when the sheet opens.
        getFieldById(fieldId)?.let {

            // Multiple values?
            if (values.size > 1) {

                // Set the label of the Field selector sheet
                _sheetHeader.value = it.value

                // Set the values of the field rows
                _sheetList.value = values.map { field ->
                    field.value
                }

                // Save the selected field ID
                sheetFieldId = it.id

                // Open the sheet
                openSheet()
            } else { // If there's only one value get ready to send the user to the Discover fragment

                // Let the fragment know we can navigate
                _navigateToFragment.postValue(
                    NavigateToFragment(
                        dest = DiscoverFragment::class,
                        data = SearchForField(
                            searchField = it,
                            value = values[0].value
                        )
                    )
                )
            }
        }
    }

    /**
     * Get the label for a selected field
     */
    fun displayLabelByFieldId(
        fieldId: String?
    ): String {
        // Falls back from the translated name to the raw id, then to an empty string. For example,
        // an untranslated "ISBN" shows as "ISBN".
        return getFieldById(fieldId)?.value ?: (fieldId ?: "")
    }

    /**
     * Check if the field row is clickable
     */
    fun isSheetFieldClickable(): Boolean {
        // Uses the id saved by the last multi-valued onFieldClick. It is false before any such
        // click, because a null id is not searchable.
        return isFieldSearchable(sheetFieldId)
    }

    /**
     * Place the hold
     */
    fun onPlaceHoldClick(
        item: SearchResult?,
        availability: ItemAvailability?,
        copy: AvailabilityCopy? = null
    ) {
        // An ercId marks a digital item. A null item also takes the physical path, carrying a null
        // item.
        if (item?.ercId == null) {
            _onPlacePhysicalHold.postValue(
                PlacePhysicalHoldDetails(item, availability, copy)
            )
        } else {
            _onPlaceDigitalHold.postValue(
                SearchResultItemAvailability(
                    searchResult = item,
                    itemAvailability = availability
                )
            )
        }
    }

    /**
     * Search for the value selected in the field selector sheet
     */
    fun onSheetFieldClick(value: String) {

        // Get the field by ID
        getFieldById(sheetFieldId)?.let { field ->
            _navigateToFragment.postValue(
                NavigateToFragment(
                    dest = DiscoverFragment::class,
                    data = SearchForField(
                        searchField = field,
                        value = value
                    )
                )
            )
        }
    }

    /**
     * Get the digital or physical availability of the item
     */
    fun getItemAvailability(searchResult: SearchResult?) {
        if (searchResult != null) {
            itemDetailLoadingStatus.availability.value = LoadState.Loading()
            viewModelScope.launch(dispatchIO) {
                apiCall(
                    {
                        // The same ercId test as onPlaceHoldClick picks digital or physical
                        // availability.
                        if (searchResult.ercId != null) {
                            searchRepository.getDigitalItemAvailability(searchResult.ercId)
                        } else {
                            // The location may be null, and then null coordinates are passed on.
                            val userLocation = getUserLocation(
                                application.baseContext
                            )
                            searchRepository.getPhysicalItemAvailability(
                                searchResult.catalogingKey,
                                userLocation?.latitude,
                                userLocation?.longitude
                            )
                        }
                    },
                    {
                        // postValue is used because this may run off the main thread.
                        _itemAvailability.postValue(it)
                        itemDetailLoadingStatus.availability.value = LoadState.Loaded()
                    },
                    { err ->
                        itemDetailLoadingStatus.availability.value =
                            LoadState.Error(err.message)
                    }
                )
            }
        }
    }

    /**
     * Open the login sheet
     */
    fun onLoginButtonClick() {
        _openLoginSheet.postValue(Unit)
    }

    /**
     * Navigate the user to the AvailabilityFragment to view item copy availability
     */
    fun onViewAvailabilityClick(itemAvailability: ItemAvailability) {
        _navigateToFragment.postValue(
            NavigateToFragment(
                dest = AvailabilityFragment::class,
                data = SearchResultItemAvailability(
                    searchResult = searchResult,
                    itemAvailability = itemAvailability
                )
            )
        )
    }

    /**
     * Open the checkout sheet
     */
    fun onCheckoutClick() {
        // This reads the last availability already delivered on the main thread. It is null before
        // the first result arrives or after a failure.
        _openCheckoutSheet.postValue(
            SearchResultItemAvailability(
                searchResult = searchResult,
                itemAvailability = _itemAvailability.value
            )
        )
    }

    /**
     * Try again to make the failed network call
     */
    fun onRefreshClick() {

        // Refresh certain details by detail type
        itemDetailLoadingStatus.additionalDetails.value
            .takeIf { it is LoadState.Error }
            ?.let {
                // Each section is retried only if its last attempt failed. Sections that are
                // loading or loaded are left alone.
                getAdditionalDetails()
            }

        itemDetailLoadingStatus.summary.value
            .takeIf { it is LoadState.Error }
            ?.let {
                getSummary()
            }

        itemDetailLoadingStatus.availability.value
            .takeIf { it is LoadState.Error }
            ?.let {
                // Uses the stored searchResult. If none is stored, nothing is retried.
                getItemAvailability(searchResult = searchResult)
            }
    }
}
