/*
 * Backs a search screen. It keeps the query text, the search-by field and limit, the results, the
 * facets and the state of two bottom sheets, and exposes most of them as LiveEvent streams that
 * deliver each value once to observers. Searches go through SearchRepository inside viewModelScope
 * on dispatchIO, wrapped in apiCall with a success lambda and a failure lambda, and they report
 * progress through the Compose state searchLoadingState. A plain search replaces results, count
 * and facets, while a filtered search keeps the facets and replaces only results and count. A
 * further page is appended only while the same result list is still shown. The filter sheet edits
 * a working copy of the applied facets: the copy is seeded when the sheet opens, and the apply
 * button commits it and starts a filtered search.
 */
package velsanix.mobile.viewmodel.discover

import android.app.Application

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent

import kotlinx.coroutines.launch

import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.WebViewData
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.model.discover.SearchForField
import velsanix.mobile.model.search.SearchFacet
import velsanix.mobile.model.search.SearchFacetNavigator
import velsanix.mobile.model.search.SearchField
import velsanix.mobile.model.search.SearchLimit
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.SheetStateEnum

/**
 * Every member function is open and can be overridden, while the state behind them stays private
 * to this class.
 */
open class SearchViewModel(
    private val application: Application,
    private val searchRepository: SearchRepository,
    private val enrichedContentRepository: EnrichedContentRepository,
    private val imageRepository: ImageRepository,
    private val appPrefs: AppPrefs,
) : BaseViewModel(application) {

    /**
     * Read from AppPrefs on each access rather than cached, so additionalSearchSource also
     * reflects the config as it is at the moment of the click.
     */
    val appConfig: AppConfig
        get() = appPrefs.appConfig

    val additionalSearchSource: String
        get() = appConfig.additionalSearchSource

    // region VARS

    val defaultIsSuccessiveSearch = false
    /**
     * defaultSelectedFilterCount is also the value that initialSearch and the apply button fall
     * back to when no facets are applied.
     */
    val defaultSearchBarActive = false
    val defaultSearchFilterItemHeight = 0
    val defaultSelectedFilterCount = 0
    val defaultShowSearchResultScreen = false

    // endregion VARS


    // region LIVE EVENTS

    private val _selectedSearchBy = LiveEvent<SearchField>()
    val selectedSearchBy: LiveData<SearchField>
        get() = _selectedSearchBy

    private val _selectedSearchLimit = LiveEvent<SearchLimit>()
    val selectedSearchLimit: LiveData<SearchLimit>
        get() = _selectedSearchLimit

    private val _openWebView = LiveEvent<WebViewData>()
    val openWebView: LiveData<WebViewData>
        get() = _openWebView

    private val _searchString = LiveEvent<String>()
    val searchString: LiveData<String>
        get() = _searchString
    val defaultSearchString = ""

    private val _showSearchResultScreen = LiveEvent<Boolean>()
    val showSearchResultScreen: LiveData<Boolean>
        get() = _showSearchResultScreen

    /**
     * Null means there are no results yet or a search is in flight. initialSearch, filterSearch
     * and searchFieldOnCancel set it to null, which also replaces the reference that
     * searchResultsOnLoadMoreResults compares against.
     */
    private val _searchResults = LiveEvent<List<SearchResult>?>()
    val searchResults: LiveData<List<SearchResult>?>
        get() = _searchResults

    private val _totalResultCount = LiveEvent<Int?>()
    val totalResultCount: LiveData<Int?>
        get() = _totalResultCount

    private val _showSearchField = LiveEvent<Boolean>()
    val showSearchField: LiveData<Boolean>
        get() = _showSearchField
    val defaultShowSearchField = true

    private val _searchBarActive = LiveEvent<Boolean>()
    val searchBarActive: LiveData<Boolean>
        get() = _searchBarActive

    private val _selectedFilterCount = LiveEvent<Int>()
    val selectedFilterCount: LiveData<Int>
        get() = _selectedFilterCount

    /**
     * Only initialSearch posts facets, and searchFieldOnCancel clears them. filterSearch leaves
     * them alone, so the filter sheet keeps offering the options of the unfiltered search.
     */
    private val _searchFacets = LiveEvent<List<SearchFacet>?>()
    val searchFacets: LiveData<List<SearchFacet>?>
        get() = _searchFacets

    /**
     * Moves through OPENING, OPEN, CLOSING and CLOSED. Each open or close function posts the
     * transitional state, and the matching after function posts the settled one.
     */
    private val _searchCriteriaSheetState = LiveEvent<SheetStateEnum>()
    val searchCriteriaSheetState: LiveData<SheetStateEnum>
        get() = _searchCriteriaSheetState
    val defaultSearchCriteriaSheetState = SheetStateEnum.CLOSED

    private val _searchFilterSheetState = LiveEvent<SheetStateEnum>()
    val searchFilterSheetState: LiveData<SheetStateEnum>
        get() = _searchFilterSheetState
    val defaultFilterCriteriaSheetState = SheetStateEnum.CLOSED

    private val _onScanBarcode = LiveEvent<Unit>()
    val onScanBarcode: LiveData<Unit>
        get() = _onScanBarcode

    private val _onShowItemDetail = LiveEvent<SearchResult>()
    val onShowItemDetail: LiveData<SearchResult>
        get() = _onShowItemDetail

    private val _onShowBottomBar = LiveEvent<Boolean>()
    val onShowBottomBar: LiveData<Boolean>
        get() = _onShowBottomBar

    private val _onSuccessiveSearchBack = LiveEvent<Unit>()
    val onSuccessiveSearchBack: LiveData<Unit>
        get() = _onSuccessiveSearchBack

    private val _isSuccessiveSearch = LiveEvent<Boolean>()
    val isSuccessiveSearch: LiveData<Boolean>
        get() = _isSuccessiveSearch

    private val _searchFilterItemHeight = LiveEvent<Int>()
    val searchFilterItemHeight: LiveData<Int>
        get() = _searchFilterItemHeight

    /**
     * Held as Compose state rather than as a LiveEvent, so the current load state stays readable
     * on every recomposition. It is null before the first search.
     */
    val searchLoadingState = mutableStateOf<LoadState?>(null)

    // endregion LIVE EVENTS


    // region PRIVATE VARS

    private var hasRequestedAdditionalResults: Boolean = false

    // the search string used for the previous search
    private var previousSearchString = ""

    // the facets applied to the search that is currently (or most recently) displayed
    private var selectedSearchFacets: List<SearchFacet>? = null

    // the filter sheet currently displayed selected state
    private val filterSheetSelectedFacets = mutableStateListOf<SearchFacet>()

    // the filter sheet list of extended facets
    private val filterSheetExtendedFacets = mutableStateListOf<String>()

    // endregion PRIVATE VARS

    private var hasBeenInitialized = false

    open fun onStartup(searchForField: SearchForField?, searchLimitList: List<SearchLimit>?) {
        // The guard makes startup run once per view model, so a screen that calls this again does
        // not repeat the preset search or reset the limit.
        if (hasBeenInitialized) return
        hasBeenInitialized = true

        if (searchForField != null) {
            // A preset query marks the screen as a successive search and runs at once. Setting
            // previousSearchString means that submitting the same text again does not repeat the
            // search.
            _isSuccessiveSearch.value = true
            _searchString.value = searchForField.value
            previousSearchString = searchForField.value
            initialSearch(_searchString.value, searchForField.searchField, null)
        }

        if (searchLimitList != null) {
            // Picks the limit whose key equals the configured defaultSearchLimit. With no
            // configured key or no match it takes the first entry, and with an empty list it
            // returns without posting a limit. For example, keys a and b with config b give b, and
            // config null gives a.
            val defaultSearchLimit = searchLimitList.find { searchLimit ->
                appPrefs.appConfig.defaultSearchLimit?.let { defaultSearchLimitKey ->
                    searchLimit.key == defaultSearchLimitKey
                } ?: false
            } ?: searchLimitList.getOrNull(0) ?: return
            // Because this is posted, selectedSearchLimit.value keeps its old value until the main
            // thread delivers the new one.
            _selectedSearchLimit.postValue(defaultSearchLimit)
        }
    }

    open fun onBackClick() {
        _onSuccessiveSearchBack.postValue(Unit)
    }

    open fun scanBarcode() {
        _onScanBarcode.postValue(Unit)
    }

    open fun onAdditionalSearchSourcesClick() {
        _openWebView.postValue(
            WebViewData(
                url = additionalSearchSource,
                title = application.getString(R.string.home_button_additional_search)
            )
        )
    }

    open fun showItemDetail(result: SearchResult) {
        _onShowItemDetail.postValue(result)
    }

    open fun showBottomBar(show: Boolean) {
        _onShowBottomBar.postValue(show)
    }

    /**
     * Count, results, facets and the applied facets are cleared synchronously before the request
     * starts, so the UI shows an empty loading state and the filter count returns to zero. These
     * setValue calls must run on the main thread.
     */
    open fun initialSearch(query: String?, searchBy: SearchField?, searchLimit: SearchLimit?) {
        _showSearchField.postValue(true)
        _showSearchResultScreen.postValue(true)
        _totalResultCount.value = null
        _searchResults.value = null
        _searchFacets.value = null
        _selectedFilterCount.value = defaultSelectedFilterCount
        selectedSearchFacets = null

        searchLoadingState.value = LoadState.Loading()

        // On success the paging flag is released and results, count and facets are posted
        // together. On failure only the load state changes, so the results stay null.
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { searchRepository.search(query, selectedSearchBy = searchBy, selectedSearchLimit = searchLimit) },
                { searchResponse ->
                    hasRequestedAdditionalResults = false
                    _totalResultCount.postValue(searchResponse.totalResults)
                    _searchResults.postValue(searchResponse.results)
                    _searchFacets.postValue(searchResponse.facets)
                    searchLoadingState.value = LoadState.Loaded()
                },
                { searchLoadingState.value = LoadState.Error(null) }
            )
        }
    }

    open fun filterSearch(
        query: String?,
        facetList: List<SearchFacet>?,
        searchBy: SearchField?,
        searchLimit: SearchLimit?
    ) {
        // Unlike initialSearch, this keeps the facets and the applied filter count, because it is
        // called with facets chosen from that same list.
        _showSearchField.postValue(true)
        _totalResultCount.value = null
        _searchResults.value = null
        searchLoadingState.value = LoadState.Loading()

        viewModelScope.launch(dispatchIO) {
            apiCall(
                { searchRepository.search(query, selectedSearchFacets = facetList, selectedSearchBy = searchBy, selectedSearchLimit = searchLimit) },
                { searchResponse ->
                    hasRequestedAdditionalResults = false
                    _totalResultCount.postValue(searchResponse.totalResults)
                    _searchResults.postValue(searchResponse.results)
                    searchLoadingState.value = LoadState.Loaded()
                },
                { searchLoadingState.value = LoadState.Error(null) }
            )
        }
    }

    /**
     * Writes the bitmap into the result's own coverArt state, so only that item redraws. Failures
     * are ignored and the item keeps whatever bitmap it had.
     */
    open fun getCoverArt(searchResult: SearchResult) {

        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = { imageRepository.getCoverArt(searchResult) },
                onSuccess = { searchResult.coverArt.bitmap.value = it },
                onFail = { }
            )
        }
    }

    // region search criteria sheet functions

    open fun openSearchCriteriaSheet() { _searchCriteriaSheetState.postValue(SheetStateEnum.OPENING) }

    open fun afterOpenSearchCriteriaSheet() { _searchCriteriaSheetState.postValue(SheetStateEnum.OPEN) }

    open fun closeSearchCriteriaSheet() { _searchCriteriaSheetState.postValue(SheetStateEnum.CLOSING) }

    open fun afterCloseSearchCriteriaSheet() { _searchCriteriaSheetState.postValue(SheetStateEnum.CLOSED) }

    // endregion search criteria sheet functions

    // region search criteria filter sheet functions


    open fun openFilterSheet() {
        // The working copy is rebuilt from the applied facets on each open, so edits abandoned
        // through closeFilterSheet do not reappear. Each applied facet's row starts expanded.
        filterSheetSelectedFacets.clear()
        filterSheetExtendedFacets.clear()
        selectedSearchFacets?.let { selectedFacets ->
            filterSheetSelectedFacets.addAll(selectedFacets)
            filterSheetExtendedFacets.addAll(selectedFacets.map { it.label })
        }
        _searchFilterSheetState.postValue(SheetStateEnum.OPENING)
    }

    open fun afterOpenFilterSheet() { _searchFilterSheetState.postValue(SheetStateEnum.OPEN) }

    open fun closeFilterSheet() {
        // Clearing here discards edits that were not applied. filterSheetApplyButtonClick reads
        // the working copy before it calls this.
        _searchFilterSheetState.postValue(SheetStateEnum.CLOSING)
        filterSheetSelectedFacets.clear()
        filterSheetExtendedFacets.clear()
    }

    open fun afterCloseFilterSheet() { _searchFilterSheetState.postValue(SheetStateEnum.CLOSED) }

    // endregion search criteria filter sheet functions

    // region search callbacks

    // for search field

    open fun searchFieldOnValueChange(string: String) {
        _searchString.value = string
    }

    open fun searchFieldOnClear() {
        _searchString.value = ""
    }

    open fun searchFieldOnActiveChange(isActive: Boolean) {
        // Deactivating the bar drops unsubmitted typing by restoring the last submitted query. The
        // bottom bar is hidden exactly while the bar is active.
        _searchBarActive.value = isActive
        if (!isActive) _searchString.value = previousSearchString
        showBottomBar(!isActive)
    }

    open fun searchFieldOnSearch(searchValue: String) {
        // Searches only for a non-empty value that differs from the last submitted one. For
        // example, with previous "cats", submitting "cats" or "" just closes the bar. The stored
        // previous value and the query are both taken from searchString, not from searchValue.
        if (searchValue != previousSearchString && searchValue.isNotEmpty()) {
            previousSearchString = searchString.value ?: ""
            initialSearch(searchString.value, selectedSearchBy.value, selectedSearchLimit.value)
        }
        _searchBarActive.value = false
        showBottomBar(true)
    }

    open fun searchFieldOnCancel() {
        // searchFieldOnActiveChange(false) first restores previousSearchString. The lines after it
        // then reset that string to empty along with results, facets and the applied filters,
        // which returns the screen to its no-search state.
        searchFieldOnActiveChange(false)
        previousSearchString = ""
        _searchResults.value = null
        _showSearchResultScreen.value = false
        _totalResultCount.value = null
        _searchString.value = ""
        _searchFacets.value = null
        selectedSearchFacets = null
    }

    // callback to set showSearchField from the search results
    open fun searchResultsOnShowSearchField(show: Boolean) {
        _showSearchField.postValue(show)
    }


    open fun searchResultsOnLoadMoreResults() {
        // The flag lets only one page request run at a time. Every outcome of the request clears
        // it, and so does each successful new search.
        if (hasRequestedAdditionalResults) return
        hasRequestedAdditionalResults = true
        // A page is added only to the results it continues; once a new search has replaced them,
        // the page is dropped.
        val shownResults = searchResults.value
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { searchRepository.loadMoreResults() },
                { moreResults ->
                    if (searchResults.value === shownResults) _searchResults.postValue(shownResults.orEmpty() + moreResults.results)
                    hasRequestedAdditionalResults = false
                },
                { hasRequestedAdditionalResults = false }
            )
        }
    }

    open fun searchCriteriaOnSubmit(newSearchByValue: SearchField, newSearchLimitValue: SearchLimit) {
        val currentSearchByValue = selectedSearchBy.value
        val currentSearchLimitValue = selectedSearchLimit.value

        // hasChanged is false only when both the field id and the limit key match the current
        // ones. If either current value is null, its id or key is compared against null and the
        // submit counts as a change. For example, current id 1 and key x with new 1 and x closes
        // the sheet without searching.
        val hasChanged = !(
                currentSearchByValue?.id == newSearchByValue.id &&
                        (currentSearchLimitValue?.key == newSearchLimitValue.key)
                )

        if (!hasChanged) {
            closeSearchCriteriaSheet()
            return
        }

        _selectedSearchBy.value = newSearchByValue
        _selectedSearchLimit.value = newSearchLimitValue

        // The search is rerun with the new criteria only while a non-empty query is shown on the
        // results screen. Otherwise the criteria are just stored for the next search.
        if (searchString.value != null && searchString.value?.isNotEmpty() == true && showSearchResultScreen.value == true) {
            initialSearch(searchString.value, selectedSearchBy.value, selectedSearchLimit.value)
        }

        closeSearchCriteriaSheet()
    }

    open fun searchCriteriaOnScanBarcode(newSearchByValue: SearchField, newSearchLimitValue: SearchLimit) {
        // Order matters: the criteria are stored, and any rerun started, before the scanner is
        // requested, so the scanned value is later searched with them.
        searchCriteriaOnSubmit(newSearchByValue, newSearchLimitValue)
        scanBarcode()
    }

    open fun onBarcodeResult(
        result: String,
        callback: () -> Unit
    ) {
        // The scanned text becomes both the shown query and the last submitted query, so a later
        // submit of the same text is not repeated. The search uses result directly because the
        // posted string is not yet visible through searchString. callback runs only after the
        // search has started.
        _searchString.postValue(result)
        previousSearchString = result
        _searchBarActive.postValue(false)
        initialSearch(result, selectedSearchBy.value, selectedSearchLimit.value)
        callback()
        showBottomBar(true)
    }

    open fun filterSheetResetFiltersClick() {
        // The search is rerun only when filters were applied, and initialSearch then clears them
        // and the filter count. With no applied filters there is nothing to reset, so only the
        // sheet closes.
        if (selectedSearchFacets != null) {
            initialSearch(searchString.value, selectedSearchBy.value, selectedSearchLimit.value)
        }
        closeFilterSheet() // clears filterSheetSelectedFacets
    }

    open fun filterSheetAllSelectedNavigator(searchFacet: SearchFacet) {
        // Removes the whole facet from the working copy, which makes filterSheetShowCheckedDefault
        // report true for it again.
        val selectedFacet = filterSheetSelectedFacets.find { it.value == searchFacet.value }
        if (selectedFacet != null) {
            filterSheetSelectedFacets.remove(selectedFacet)
        }
    }

    open fun filterSheetShowCheckedDefault(searchFacet: SearchFacet): Boolean {
        // return true if default facet should show checked
        // show checked if there is no selected facet with this value
        val selectedFacet = filterSheetSelectedFacets.find { it.value == searchFacet.value }
        return selectedFacet == null
    }

    open fun filterSheetShowChecked(searchFacet: SearchFacet, searchNavigator: SearchFacetNavigator): Boolean {
        // return true if the searchNavigator should show checked, ie, searchFacet.. is selected and the navigator is selected
        val selectedFacet = filterSheetSelectedFacets.find { it.value == searchFacet.value }
        // Facets are matched by value and navigators by name and queryParam. So a navigator from a
        // freshly loaded facet list matches one held in the working copy even if their other
        // fields differ.
        return selectedFacet?.navigators?.find { it.name == searchNavigator.name && it.queryParam == searchNavigator.queryParam } != null
    }

    open fun filterSheetNavigatorSelected(searchFacet: SearchFacet, searchNavigator: SearchFacetNavigator) {
        if (filterSheetShowChecked(searchFacet, searchNavigator)) { // checked, so now unchecked
            filterSheetRemoveSelectedNavigator(searchFacet, searchNavigator)
        } else { // not checked, so now checked
            filterSheetAddSelectedNavigator(searchFacet, searchNavigator)
        }
    }

    open fun filterSheetAddSelectedNavigator(searchFacet: SearchFacet, searchNavigator: SearchFacetNavigator) {
        // update filterSheetSelectedFacets:
        //    1. if filterSheetSelectedFacets does not contain searchFacet, add searchFacet, with copy of navigators, containing searchNavigator
        //    2. if filterSheetSelectedFacets does contain searchFacet, add searchNavigator to existing searchFacet
        val filterSheetSelectedFacetIndex = filterSheetSelectedFacets.indexOfFirst { it.value == searchFacet.value }
        if (filterSheetSelectedFacetIndex == -1) { // case 1
            // The stored facet keeps only the chosen navigators, not all of the facet's options,
            // so the working copy lists exactly what is selected.
            filterSheetSelectedFacets.add(searchFacet.copy(navigators = listOf(searchNavigator)))
        } else { // case 2
            val allSelectedFilterSheetNavigators = filterSheetSelectedFacets[filterSheetSelectedFacetIndex].navigators
            filterSheetSelectedFacets[filterSheetSelectedFacetIndex] =
                filterSheetSelectedFacets[filterSheetSelectedFacetIndex].copy(navigators = allSelectedFilterSheetNavigators + searchNavigator)
        }
    }

    open fun filterSheetRemoveSelectedNavigator(searchFacet: SearchFacet, searchNavigator: SearchFacetNavigator) {
        // update filterSheetSelectedFacets:
        //    1. if filterSheetSelectedFacets does not contain searchFacet, Nothing
        //    2. if filterSheetSelectedFacets does contain searchFacet, remove searchNavigator from existing searchFacet
        val filterSheetSelectedFacetIndex = filterSheetSelectedFacets.indexOfFirst { it.value == searchFacet.value }
        if (filterSheetSelectedFacetIndex == -1) { // no change needed
        } else {
            val selectedFilterSheetFacet = filterSheetSelectedFacets[filterSheetSelectedFacetIndex]
            // A facet is never left with an empty navigator list: removing its last navigator
            // removes the facet itself. The subtraction removes the first navigator equal to
            // searchNavigator.
            if (selectedFilterSheetFacet.navigators.size > 1) {
                val newNavigators = filterSheetSelectedFacets[filterSheetSelectedFacetIndex].navigators - searchNavigator
                filterSheetSelectedFacets[filterSheetSelectedFacetIndex] =
                    filterSheetSelectedFacets[filterSheetSelectedFacetIndex].copy(navigators = newNavigators)
            } else {
                filterSheetSelectedFacets.remove(selectedFilterSheetFacet)
            }
        }
    }

    open fun filterSheetApplyButtonClick() {
        // An empty working copy is turned into null so that it equals the state with no applied
        // filters. The comparison uses equals, so applying unchanged selections starts no search.
        // The filter count is the total number of navigators across the facets; for example,
        // facets with 2 and 1 navigators give 3.
        val facetsToApply = if (filterSheetSelectedFacets.size == 0) null else filterSheetSelectedFacets.toList()
        if (selectedSearchFacets != facetsToApply) {
            selectedSearchFacets = facetsToApply
            _selectedFilterCount.value = selectedSearchFacets?.fold(mutableListOf<SearchFacetNavigator>()) { acc, searchFacet ->
                acc.apply {
                    addAll(searchFacet.navigators)
                }
            }?.count() ?: defaultSelectedFilterCount
            filterSearch(searchString.value, selectedSearchFacets, selectedSearchBy.value, selectedSearchLimit.value)
        }

        closeFilterSheet()
    }

    /**
     * Rows are tracked by label, so two facets that share a label expand and collapse together.
     */
    open fun filterSheetIsFacetExtended(facet: SearchFacet) = filterSheetExtendedFacets.find { it == facet.label } != null

    open fun filterSheetFacetRowSelected(facet: SearchFacet) {
        if (filterSheetIsFacetExtended(facet)) {
            filterSheetExtendedFacets.remove(facet.label)
        } else {
            filterSheetExtendedFacets.add(facet.label)
        }
    }

    open fun setFilterSheetItemHeight(layoutCoordinates: LayoutCoordinates, density: Density) {
        with(density) {
            // toDp divides the pixel height by the density, and the dp value is then truncated to
            // Int. For example, 125 px at density 2.0 gives 62.5 dp, which is stored as 62.
            _searchFilterItemHeight.value = layoutCoordinates.size.height.toDp().value.toInt()
        }
    }

    // endregion search callbacks
}
