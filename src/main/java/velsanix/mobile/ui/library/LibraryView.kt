/*
 * Lays out the libraries screen as one column holding the top bar, the search bar and the list or
 * map switch. The search text, the search's active flag and the search results come from
 * LibraryViewModel's LiveData, and every change goes back through its handlers. Only the list or
 * map choice is kept locally, in a saveable state. While the search is active, the top bar, the
 * switch and the list or map are left out, so the expanded search bar and its results take the
 * screen. Result cards reuse LibraryListCard with the same two actions as the list.
 */
package velsanix.mobile.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.ui.composables.ScreenTopBar
import velsanix.mobile.ui.composables.SegmentedControl
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.library.LibraryViewModel

/**
 * The libraries screen: a search box that filters the libraries by name while it is active, and
 * otherwise a list / map switch over [LibraryList] and [MapView].
 */
@Composable
fun LibraryView(libraryViewModel: LibraryViewModel, patronConfigViewModel: PatronConfigViewModel) {
    // The view model's default values are used until each LiveData first emits, so both states
    // have a value from the first composition.
    val searchBoxValue by libraryViewModel.searchBoxValue
        .observeAsState(libraryViewModel.defaultSearchBoxValue)
    val searchBoxActive by libraryViewModel.searchBoxActive
        .observeAsState(libraryViewModel.defaultSearchBoxActive)
    // This one has no initial value, so it is null until the first emission. The results block
    // below treats null as an empty list.
    val activeSearchResults by libraryViewModel.activeSearchResults.observeAsState()
    // 0 shows the list, 1 the map.
    val selectedView = rememberSaveable { mutableStateOf(0) }
    val screenTitle = stringResource(R.string.library_screen_label)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
            .testTag("library screen")
            .semantics { description(R.string.common_screen_label, screenTitle) }
    ) {
        // Hiding the top bar while searching lets the expanded search bar take the top of the
        // screen.
        if (!searchBoxActive) ScreenTopBar(title = screenTitle)
        // onSearch uses the same handler as onQueryChange, so the keyboard's search key just sends
        // the current text again. The horizontal padding drops to 0 while the search is active, so
        // the expanded bar spans the full width.
        SearchBar(
            inputField = {
                SearchBarDefaults.InputField(
                    query = searchBoxValue,
                    onQueryChange = libraryViewModel::onSearchBoxValueChange,
                    onSearch = libraryViewModel::onSearchBoxValueChange,
                    expanded = searchBoxActive,
                    onExpandedChange = libraryViewModel::onSearchBoxActiveChange,
                    modifier = Modifier.testTag("library search field"),
                    placeholder = { Text(stringResource(R.string.library_field_search_prompt)) },
                    leadingIcon = { Icon(painterResource(R.drawable.search), contentDescription = null) },
                    trailingIcon = {
                        if (searchBoxActive) {
                            // With "abc" typed, the first tap clears the text and the search stays
                            // open. A tap on the now empty box closes the search.
                            IconButton(onClick = {
                                // Clearing an empty box leaves the search.
                                if (searchBoxValue.isEmpty()) libraryViewModel.onSearchBoxActiveChange(false)
                                else libraryViewModel.onSearchBoxClear()
                            }) {
                                Icon(
                                    painterResource(R.drawable.x),
                                    contentDescription = stringResource(R.string.common_button_clear)
                                )
                            }
                        }
                    },
                )
            },
            expanded = searchBoxActive,
            onExpandedChange = libraryViewModel::onSearchBoxActiveChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (searchBoxActive) 0.dp else 24.dp),
        ) {
            // Null counts as empty, so the empty message also shows before any results have
            // arrived.
            val results = activeSearchResults ?: emptyList()
            if (results.isEmpty()) {
                Text(
                    text = stringResource(R.string.library_results_empty_primary),
                    modifier = Modifier.padding(24.dp),
                    style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 17.sp)
                )
            } else {
                // Cards here hide the distance and run the same details and directions actions as
                // the list.
                LazyColumn(modifier = Modifier.testTag("library search results")) {
                    items(results) { library ->
                        LibraryListCard(
                            library,
                            patronConfigViewModel.appConfig.brandColor,
                            showDistance = false,
                            { libraryListCardFirstAction(libraryViewModel, library) },
                            { libraryListCardSecondAction(libraryViewModel, library) },
                        )
                    }
                }
            }
        }
        if (!searchBoxActive) {
            // selectedView survives configuration changes through rememberSaveable. It is handed
            // over as a MutableState, so the control writes the chosen index into it directly.
            SegmentedControl(
                itemList = listOf(
                    stringResource(R.string.library_button_list_view),
                    stringResource(R.string.library_button_map_view)
                ),
                selectedIndex = selectedView,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp)
            )
            // Only 0 shows the list; any other index shows the map.
            if (selectedView.value == 0) {
                LibraryList(libraryViewModel, patronConfigViewModel)
            } else {
                MapView(libraryViewModel)
            }
        }
    }
}
