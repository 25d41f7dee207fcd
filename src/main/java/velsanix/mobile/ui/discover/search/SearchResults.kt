/*
 * Renders the discover search results screen from a SearchViewModel: a loader while searching, a
 * list of results, an empty-state message with an optional extra-search button, or an error icon.
 * The loading state picks which of these is drawn. The results, total count, facets and selected
 * filter count are observed from LiveData as Compose state, so the screen redraws when any of them
 * changes. A floating filter button appears only once facets exist and asks the view model to open
 * the filter sheet. Scrolling the result list reports its direction back to the view model, which
 * decides whether the search field is shown.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel

@Composable
fun SearchResults(searchViewModel: SearchViewModel, patronConfigViewModel: PatronConfigViewModel) {
    val searchResults       by searchViewModel.searchResults.observeAsState()
    val totalResultCount    by searchViewModel.totalResultCount.observeAsState()
    val searchFacets        by searchViewModel.searchFacets.observeAsState()
    // The initial value from the view model makes the count non-null before the LiveData first
    // emits, so the badge always has a number. The three values above start as null until their
    // LiveData holds a value.
    val selectedFilterCount by searchViewModel.selectedFilterCount.observeAsState(searchViewModel.defaultSelectedFilterCount)

    // Unlike the values above, this is read as a plain property. It only decides whether the empty
    // state offers the additional-search button.
    val additionalSearchSource = searchViewModel.additionalSearchSource

    /* Hides the search field when scrolling down and shows it again when scrolling up. */
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            /**
             * This is a dead zone on the vertical scroll delta. A delta of 4 or -4 changes
             * nothing, 15 shows the field and -15 hides it, so tiny finger movements do not make
             * the field flicker.
             */
            private val scrollThreshold = 10f
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A positive y delta comes from dragging toward the top of the list, which shows
                // the field. A negative delta beyond the threshold hides it. The view model is
                // called on every such pre-scroll event, not just when the direction changes.
                if (available.y > scrollThreshold)
                    searchViewModel.searchResultsOnShowSearchField(true)
                else if (available.y < -scrollThreshold)
                    searchViewModel.searchResultsOnShowSearchField(false)
                return Offset.Zero // we don't need to consume any of this delta, so we return zero
            }
        }
    }

    val searchLoadingState = searchViewModel.searchLoadingState
    Scaffold(
            modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.calloutGray))
                    .testTag("search results screen"),
            floatingActionButton = {
                if (searchFacets != null) {
                    // The button only exists once facets have loaded. Its colour comes from the
                    // patron app config, and a 100.dp corner radius turns it into a pill. Its
                    // content is the badge showing the current selected filter count.
                    ExtendedFloatingActionButton(
                            onClick = { searchViewModel.openFilterSheet() },
                            shape = RoundedCornerShape(100.dp),
                            containerColor = patronConfigViewModel.appConfig.brandColor,
                            contentColor = colorResource(R.color.textInverted),
                            content = { searchFilterBadge(selectedFilterCount) }
                    )
                }
            },
            content = { innerPadding ->
                Column(
                        modifier = Modifier.padding(innerPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    // Only Loading, Loaded and Error draw anything. Any other state leaves the
                    // column empty.
                    when (searchLoadingState.value) {
                        is LoadState.Loading -> {
                            // The box fills the area left inside the scaffold padding so the
                            // loader sits in its centre.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag("search results loader"),
                                contentAlignment = Alignment.Center
                            ) {
                                LibraryLoader()
                            }
                        }
                        is LoadState.Loaded -> {
                            // If the state is Loaded but the results are still null, nothing is
                            // drawn for this branch.
                            searchResults?.let { results ->
                                if (results.isEmpty()) {
                                    // An empty, non-null result list shows a frown image and a
                                    // message instead of the list.
                                    Column(
                                            modifier = Modifier
                                                    .padding(horizontal = 32.dp)
                                                    .testTag("search results empty"),
                                            verticalArrangement = Arrangement.Top,
                                            horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Image(
                                                painterResource(R.drawable.face_frown),
                                                contentDescription = null,
                                                modifier = Modifier.padding(top = 48.dp)
                                        )
                                        Text(
                                                text = stringResource(R.string.discover_search_results_empty),
                                                modifier = Modifier.padding(top = 24.dp),
                                                textAlign = TextAlign.Center,
                                                style = TextStyle(
                                                        color = colorResource(R.color.textSecondary),
                                                        fontSize = 16.sp,
                                                        fontWeight = FontWeight.Normal
                                                )
                                        )
                                        // The button shows only when the additional search source
                                        // has at least one non-whitespace character. An empty or
                                        // blank value hides it.
                                        if (additionalSearchSource.isNotBlank()) {
                                            // The arguments are positional: label, modifier,
                                            // style, icon. The modifier adds 16.dp top spacing,
                                            // stretches the button to full width, then insets it
                                            // 24.dp on each side.
                                            Button(
                                                    stringResource(R.string.discover_search_button_additional_search),
                                                    Modifier.padding(top = 16.dp)
                                                            .fillMaxWidth()
                                                            .padding(horizontal = 24.dp),
                                                    ButtonStyle.FILLED,
                                                    ButtonIcon.DATAFLOW,
                                                    onClick = { searchViewModel.onAdditionalSearchSourcesClick() }
                                            )
                                        }
                                    }
                                } else {
                                    // Only this list attaches the nested scroll connection. The
                                    // loader, empty and error states therefore never change the
                                    // search field's visibility, and it keeps whatever state it
                                    // last had. The rows come from searchResultItems, which also
                                    // receives the total result count, and that count may still be
                                    // null.
                                    LazyColumnGradient(
                                            modifier = Modifier
                                                    .fillMaxSize()
                                                    .nestedScroll(nestedScrollConnection)
                                                    .testTag("search results column"),
                                            verticalArrangement = Arrangement.spacedBy(1.dp),
                                            content = { searchResultItems(results, searchViewModel, totalResultCount) }
                                    )
                                }
                            }
                        }
                        is LoadState.Error -> {
                            // The error state shows only an icon, with no message or retry action.
                            // The icon is centred horizontally by the full-width modifier before
                            // it is sized to 64.dp.
                            Icon(
                                    painterResource(R.drawable.alert_triangle),
                                    contentDescription = null,
                                    modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 24.dp)
                                            .size(64.dp),
                                    tint = colorResource(R.color.textPrimary)
                            )
                        }
                        else -> {}
                    }
                }
            }
    )
}
