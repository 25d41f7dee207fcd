/*
 * A modal bottom sheet lists search filter facets from SearchViewModel and lets the user apply
 * them. SearchFilterBottomSheet observes the facets, sizes the sheet to the screen height and pins
 * an apply button in a Scaffold bottom bar. It hands the list body to
 * searchFilterBottomSheetContent. SearchFilterBottomSheetCard renders one facet as an accordion
 * whose expanded state and row clicks both go through the view model. Dismissal, apply and row
 * selection are all forwarded to the view model rather than handled here.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.search.SearchFacet
import velsanix.mobile.ui.composables.AccordionMenu
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.ui.composables.SolidDragHandle
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * Bottom sheet showing resource filter facets.
 *
 * @param searchViewModel Instance of [SearchViewModel]
 * @param sheetState State of modal
 */
@Composable
fun SearchFilterBottomSheet(
    searchViewModel: SearchViewModel,
    sheetState: SheetState,
) {
    // Observed without an initial value, so searchFacets is null until the LiveData first emits,
    // and that null is passed on to the content function.
    val searchFacets by searchViewModel.searchFacets.observeAsState()
    // Resolved through the global Koin container on every recomposition; the brand color comes
    // from the app config held in AppPrefs.
    val locationBrandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // screenHeightDp is an integer dp count, so a screen of 800 gives a sheet fixed at 800.dp
    // rather than one that wraps its content.
    val screenHeightModifier = Modifier.height(screenHeight.dp)
    // Dragging the sheet away or tapping outside it calls closeFilterSheet, leaving the dismissal
    // to the view model.
    ModalBottomSheet(
        onDismissRequest = { searchViewModel.closeFilterSheet() },
        sheetState = sheetState,
        containerColor = colorResource(R.color.backgroundCard),
        dragHandle = { SolidDragHandle(accessibilityDescriptionId = R.string.composables_drag_handle_search) },
        modifier = screenHeightModifier.testTag("search filter bottom sheet")
    ) {
        // The Scaffold keeps the apply button fixed below the scrolling content, and its
        // paddingValues go to the content so the list is not drawn under the button.
        Scaffold (
            bottomBar = {
                Button(
                    text = stringResource(R.string.discover_search_filters_button_apply),
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 48.dp),
                    style = ButtonStyle.FILLED,
                    icon = ButtonIcon.SQUARECHECK,
                    onClick = { searchViewModel.filterSheetApplyButtonClick() }
                )
            },
            containerColor = colorResource(R.color.backgroundCard)
        ) { paddingValues ->
            searchFilterBottomSheetContent(
                paddingValues,
                searchViewModel,
                locationBrandColor,
                searchFacets
            )
        }
    }
}

/**
 * Renders a single facet as an expandable row whose list of navigators is capped in height and
 * built by searchFilterFacetItems.
 */
@Composable
internal fun SearchFilterBottomSheetCard(searchViewModel: SearchViewModel, facet: SearchFacet) {
    // Captured here and handed to the item builder together with itemHeight, since that builder
    // runs outside composable scope.
    val density = LocalDensity.current

    /*
    Measured height of a single filter item, starting from
    defaultSearchFilterItemHeight. The list shows at most five items
    before it scrolls.
     */
    val itemHeight = searchViewModel
        .searchFilterItemHeight
        .observeAsState(searchViewModel.defaultSearchFilterItemHeight)

    // Resolved in composable scope because stringResource cannot be called inside the
    // non-composable LazyColumn item builder.
    val defaultNavigatorText = stringResource(R.string.discover_search_filters_facet_default)

    // With an item height of 48, the list grows to at most 240.dp before scrolling.
    AccordionMenu(
        menuLabel = {
            Text(
                text = facet.label,
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        },
        menuContent = {
            LazyColumnGradient(
                modifier = Modifier.heightIn(max = (itemHeight.value * 5).dp),
            ) {
                // The LazyListScope receiver is passed explicitly so the shared helper can add
                // items to this column.
                searchFilterFacetItems(
                    this,
                    facet,
                    searchViewModel,
                    density,
                    itemHeight,
                    defaultNavigatorText
                )
            }
        },
        isExpanded = searchViewModel.filterSheetIsFacetExtended(facet),
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("search filter row ${facet.label}")
            .semantics(mergeDescendants = false) {
                // Announces the facet with its navigator count, for example a facet with three
                // navigators reports 3.
                description(
                    R.string.discover_search_filters_facets_accessibility_label,
                    facet.navigators.size
                )
                // Recomputed from the view model each time semantics are built, so the spoken open
                // or closed state follows isExpanded.
                state(
                    if (searchViewModel.filterSheetIsFacetExtended(facet)) {
                        R.string.common_accessibility_dropdown_list_open
                    } else {
                        R.string.common_accessibility_dropdown_list_closed
                    }
                )
                // Marks the row as a dropdown list so assistive services describe it as one.
                role = Role.DropdownList
            },
        onClick = { searchViewModel.filterSheetFacetRowSelected(facet) }
    )
}
