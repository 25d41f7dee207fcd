/*
 * Builds the body of the search filter sheet from a list of facets that the caller supplies. The
 * sheet keeps no selection of its own: SearchViewModel owns it. The reset button, each facet's
 * default row and each navigator row call the view model's handlers, and every row reads its
 * checked state back from the view model on each composition. searchFilterFacetItems adds one
 * facet's rows to a lazy list that its caller provides, and FacetItemRow draws each single choice.
 * The only state kept here is the sheet's scroll position.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.model.search.SearchFacet
import velsanix.mobile.model.search.SearchFacetNavigator
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * The filter sheet's body: its title with the reset button, then one card per facet.
 */
@Composable
fun searchFilterBottomSheetContent(
    paddingValues: PaddingValues,
    searchViewModel: SearchViewModel,
    brandColor: Color,
    searchFacets: List<SearchFacet>?
) {
    // The label is resolved here because stringResource is a composable call, and the semantics
    // block below is not a composable context.
    val sectionLabel = stringResource(R.string.discover_search_filters_section_accessibility_label)
    // The caller's padding comes before verticalScroll, so it stays fixed around the content while
    // the whole column of title and facet cards scrolls as one.
    Column(
        modifier = Modifier
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .testTag("search filter content")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take all the width the reset button leaves, which pushes
            // the button to the row's end. heading() lets screen readers jump to the title.
            Text(
                text = stringResource(R.string.discover_search_filters_label),
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
            // Reset only notifies the view model. The rows change when their checked values are
            // read from it again.
            TextButton(
                onClick = { searchViewModel.filterSheetResetFiltersClick() },
                modifier = Modifier.testTag("search filter reset")
            ) {
                Text(text = stringResource(R.string.discover_search_filters_button_reset), color = brandColor)
            }
        }
        searchFilterSheetSpacer()
        // When the facet list is null, no card is drawn, so only the title row and the spacer
        // remain.
        Column(modifier = Modifier.semantics { description(sectionLabel) }) {
            searchFacets?.forEach { facet ->
                SearchFilterBottomSheetCard(searchViewModel, facet)
            }
        }
    }
}

/**
 * A facet's choices: first the default ("all"), checked while none of the facet's navigators is,
 * then each navigator with its number of hits. The first row's height is measured once, to cap
 * the list's height.
 */
internal fun searchFilterFacetItems(
    lazyListScope: LazyListScope,
    facet: SearchFacet,
    searchViewModel: SearchViewModel,
    density: Density,
    itemHeight: State<Int>,
    defaultNavigatorText: String
) {
    // The measuring modifier goes on the default row only while itemHeight still equals the view
    // model's default height. Once itemHeight holds any other value, the row is laid out without
    // it and no further measuring is requested.
    val measure = if (itemHeight.value == searchViewModel.defaultSearchFilterItemHeight) {
        Modifier.onGloballyPositioned { searchViewModel.setFilterSheetItemHeight(it, density) }
    } else {
        Modifier
    }
    // The default row passes no hit count, and a tap on it goes to filterSheetAllSelectedNavigator
    // instead of the per-navigator handler.
    lazyListScope.item {
        FacetItemRow(
            text = defaultNavigatorText,
            hits = null,
            checked = searchViewModel.filterSheetShowCheckedDefault(facet),
            modifier = measure.testTag("search filter ${facet.label} default"),
            onClick = { searchViewModel.filterSheetAllSelectedNavigator(facet) }
        )
    }
    // No key is given, so rows are keyed by position. The test tag joins the facet label and the
    // navigator name: facet "Format" with navigator "Book" gives "search filter Format Book".
    lazyListScope.items(facet.navigators) { navigator: SearchFacetNavigator ->
        FacetItemRow(
            text = navigator.name,
            hits = navigator.hitCount,
            checked = searchViewModel.filterSheetShowChecked(facet, navigator),
            modifier = Modifier.testTag("search filter ${facet.label} ${navigator.name}"),
            onClick = { searchViewModel.filterSheetNavigatorSelected(facet, navigator) }
        )
    }
}

/**
 * Draws one choice as a row that screen readers treat as a single checkbox. The click, the
 * Checkbox role and the selected or unselected state sit on the row, merged with the texts inside
 * it.
 */
@Composable
private fun FacetItemRow(
    text: String,
    hits: Int?,
    checked: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Checkbox
                state(
                    if (checked) R.string.common_accessibility_item_selected
                    else R.string.common_accessibility_item_unselected
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange is null, so the box only shows the checked state and takes no taps
        // itself. Taps go to the row's clickable.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.textPrimary))
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 16.sp)
        )
        // The default row passes null, so it shows no count. A navigator with 0 hits still shows
        // "0".
        hits?.let {
            Text(
                text = it.toString(),
                modifier = Modifier.padding(horizontal = 8.dp),
                style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp)
            )
        }
    }
}
