/*
 * Builds the discover screen from LiveData in SearchViewModel, showing the top bar, back bar,
 * search field and results according to observed flags, and composing the two modal bottom sheets
 * whenever their enum state is not CLOSED. Sheet motion follows a handshake: the view model sets
 * OPENING or CLOSING, an effect runs expand or hide on the remembered sheet state, then reports
 * back through the matching after-open or after-close method. A barcode scan from
 * BarcodeScannerViewModel is passed into the search through an effect and cleared by callback.
 */
package velsanix.mobile.ui.discover

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.ui.composables.ScreenTopBar
import velsanix.mobile.ui.discover.search.SearchCriteriaBottomSheet
import velsanix.mobile.ui.discover.search.SearchField
import velsanix.mobile.ui.discover.search.SearchFilterBottomSheet
import velsanix.mobile.ui.discover.search.SearchResults
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * The discover screen.
 *
 * The discover screen houses the search functionality. It consists of a top bar, a search field,
 * the search results and the search criteria and filter bottom sheets.
 *
 * @param searchViewModel View model to access search results data
 */
@Composable
fun Discover(searchViewModel:SearchViewModel, searchFieldsViewModel: SearchFieldsViewModel, barcodeScannerViewModel: BarcodeScannerViewModel, patronConfigViewModel: PatronConfigViewModel) {

    // Observed without an initial value, so this is null until a scan arrives; the effect below
    // skips the null case.
    val barcodeResult by barcodeScannerViewModel.barcodeResult.observeAsState()

    // Each default gives the first composition a non-null flag before the LiveData has emitted.
    val showSearchResultScreen by searchViewModel.showSearchResultScreen.observeAsState(searchViewModel.defaultShowSearchResultScreen)
    val showSearchField by searchViewModel.showSearchField.observeAsState(searchViewModel.defaultShowSearchField)
    val searchBarActive by searchViewModel.searchBarActive.observeAsState(searchViewModel.defaultSearchBarActive)

    // Passing true skips the partially expanded state, so expand() opens the sheet fully in one
    // step.
    val criteriaSheetState = rememberModalBottomSheetState(true)
    val criteriaSheetStateEnum by searchViewModel.searchCriteriaSheetState.observeAsState(searchViewModel.defaultSearchCriteriaSheetState)

    val filterSheetState = rememberModalBottomSheetState(true)
    val filterSheetStateEnum by searchViewModel.searchFilterSheetState.observeAsState(searchViewModel.defaultFilterCriteriaSheetState)

    val searchString by searchViewModel.searchString.observeAsState()
    val isSuccessiveSearch by searchViewModel.isSuccessiveSearch.observeAsState(searchViewModel.defaultIsSuccessiveSearch)

    // Read here because stringResource is composable and cannot be called inside the semantics
    // lambda below.
    val screenLabel = stringResource(id = R.string.discover_screen_label)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.backgroundPrimary))
            .testTag("discover screen")
            .semantics { description(
                R.string.common_screen_label,
                screenLabel
            ) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The title bar shows only when neither results nor an active search bar are on screen;
        // activating the search bar shrinks it away even with no results.
        AnimatedVisibility(
            visible = (!showSearchResultScreen && !searchBarActive),
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            VelsanixTopBar()
        }

        // The back bar is titled with the current search string, falling back to an empty title
        // when it is null.
        if (isSuccessiveSearch) {
            ScreenBackTopBar(searchString ?: "") {
                searchViewModel.onBackClick()
            }
        }

        AnimatedVisibility(
            visible = showSearchField,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            SearchField(searchViewModel, searchFieldsViewModel)
        }

        // Results appear and disappear without animation, unlike the search field above.
        if (showSearchResultScreen) SearchResults(searchViewModel, patronConfigViewModel)
    }

    // Any state other than CLOSED keeps the sheet composed, including CLOSING, so hide() in the
    // effect below acts on a sheet that is still on screen.
    if (criteriaSheetStateEnum != SheetStateEnum.CLOSED) SearchCriteriaBottomSheet(searchViewModel, searchFieldsViewModel, criteriaSheetState)
    if (filterSheetStateEnum != SheetStateEnum.CLOSED) SearchFilterBottomSheet(searchViewModel, filterSheetState)

    // Handed over from an effect, not during composition, as the search writes its loading state.
    // The callback clears the result, so one scan is passed to the search once.
    LaunchedEffect(barcodeResult) {
        barcodeResult?.let {
            searchViewModel.onBarcodeResult(it) {
                barcodeScannerViewModel.clearBarcodeResult()
            }
        }
    }

    // Expand or hide the criteria sheet when its requested state changes
    LaunchedEffect(criteriaSheetStateEnum) {
        // expand() and hide() suspend until their animation ends, so the view model is told only
        // after the motion completes; a new state value cancels the running effect and starts
        // another. Other states need no action.
        when (criteriaSheetStateEnum) {
            SheetStateEnum.OPENING -> {
                criteriaSheetState.expand()
                searchViewModel.afterOpenSearchCriteriaSheet()
                
            }
            SheetStateEnum.CLOSING -> {
                criteriaSheetState.hide()
                searchViewModel.afterCloseSearchCriteriaSheet()
            }
            else -> {}
        }
    }

    // Expand or hide the filter sheet when its requested state changes
    LaunchedEffect(filterSheetStateEnum) {
        // Keyed separately from the criteria effect, so each sheet's motion runs and is cancelled
        // on its own.
        when (filterSheetStateEnum) {
            SheetStateEnum.OPENING -> {
                filterSheetState.expand()
                searchViewModel.afterOpenFilterSheet()

            }
            SheetStateEnum.CLOSING -> {
                filterSheetState.hide()
                searchViewModel.afterCloseFilterSheet()
            }
            else -> {}
        }
    }
}

/**
 * The Discover screen's top bar, with the screen's title.
 */
@Composable
fun VelsanixTopBar() {
    // Title comes from the same string resource as the screen's accessibility label.
    ScreenTopBar(
        title = stringResource(R.string.discover_screen_label)
    )
}
