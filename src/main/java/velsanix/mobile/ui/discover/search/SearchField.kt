/*
 * Renders the search bar row. Its outlined text field shows SearchViewModel's searchString, and
 * beside it sits either a Cancel button while searchBarActive is true or the button that opens the
 * criteria sheet. Every edit, clear, keyboard search and cancel goes to the view model, and the
 * field holds no text of its own. Focus changes go to the view model through
 * searchFieldOnActiveChange, and searchBarActive comes back. When it turns false, the closing
 * effect clears focus, and the field then reports the loss of focus in its turn.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * The catalogue query field: search from the keyboard, clear the text, and open the search
 * criteria sheet. While the field has focus the bottom bar hides and a Cancel button shows.
 */
@Composable
fun SearchField(searchViewModel: SearchViewModel, searchFieldsViewModel: SearchFieldsViewModel) {
    // LiveEvent gives a new observer no earlier value, so the current one is the initial value.
    val searchString by searchViewModel.searchString
        .observeAsState(searchViewModel.searchString.value ?: searchViewModel.defaultSearchString)
    // Like searchString, this starts from the current value or the view model's default, since the
    // observer gets no earlier value.
    val searchBarActive by searchViewModel.searchBarActive
        .observeAsState(searchViewModel.searchBarActive.value ?: searchViewModel.defaultSearchBarActive)
    val focusManager = LocalFocusManager.current
    // Only changes of focus are reported, not the first unfocused state.
    var hasFocus by remember { mutableStateOf(false) }
    val brandColor = searchFieldsViewModel.brandColor
    // The label is read here because the semantics block below is not composable and cannot call
    // stringResource.
    val fieldLabel = stringResource(R.string.discover_search_field_label)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field is controlled: it shows only what searchString holds, so typed text appears
        // only after the view model updates that value.
        OutlinedTextField(
            value = searchString,
            onValueChange = { searchViewModel.searchFieldOnValueChange(it) },
            modifier = Modifier
                .weight(1f)
                .testTag("search field")
                .semantics { contentDescription = fieldLabel }
                .onFocusChanged {
                    // Comparing with hasFocus drops repeated callbacks with the same focus.
                    // Because hasFocus starts false, the first unfocused report is never
                    // forwarded.
                    if (it.isFocused != hasFocus) {
                        hasFocus = it.isFocused
                        searchViewModel.searchFieldOnActiveChange(it.isFocused)
                    }
                },
            placeholder = { Text(stringResource(R.string.discover_search_field_prompt)) },
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.search),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colorResource(R.color.textSecondary)
                )
            },
            trailingIcon = {
                if (searchString.isNotEmpty()) {
                    // The clear button exists only while there is text, so an empty field shows no
                    // trailing icon.
                    IconButton(
                        onClick = { searchViewModel.searchFieldOnClear() },
                        modifier = Modifier.testTag("search field clear")
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.x_circle),
                            contentDescription = stringResource(R.string.common_button_clear),
                            modifier = Modifier.size(20.dp),
                            tint = colorResource(R.color.textSecondary)
                        )
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = brandColor,
                cursorColor = brandColor,
                focusedContainerColor = colorResource(R.color.backgroundCard),
                unfocusedContainerColor = colorResource(R.color.backgroundCard)
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { searchViewModel.searchFieldOnSearch(searchString) })
        )
        // The trailing control follows the view model's searchBarActive rather than the local
        // hasFocus.
        if (searchBarActive) {
            TextButton(
                onClick = { searchViewModel.searchFieldOnCancel() },
                modifier = Modifier.testTag("search field cancel")
            ) {
                Text(text = stringResource(R.string.common_button_cancel), color = brandColor)
            }
        } else {
            IconButton(
                onClick = { searchViewModel.openSearchCriteriaSheet() },
                modifier = Modifier.testTag("search criteria button")
            ) {
                Icon(
                    painter = painterResource(R.drawable.filter),
                    contentDescription = stringResource(R.string.discover_search_button_criteria),
                    modifier = Modifier.size(24.dp),
                    tint = brandColor
                )
            }
        }
    }

    // A search or a cancel ends the active state: the field gives up its focus.
    LaunchedEffect(searchBarActive) {
        // The effect also runs on first composition. If searchBarActive starts false, it clears
        // focus when nothing may be focused yet, and nothing is reported then.
        if (!searchBarActive) focusManager.clearFocus()
    }
}
