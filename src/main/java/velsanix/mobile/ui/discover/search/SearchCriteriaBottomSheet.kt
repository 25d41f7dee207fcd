/*
 * Builds the search criteria sheet from two accordion menus, one for search fields and one for
 * limits, both drawn by the generic CriteriaMenu. Each menu edits a copy of the selection
 * remembered in the sheet. SearchViewModel receives the field and a non-null limit only when
 * submit or scan is pressed. The lists come from SearchFieldsViewModel's LiveData: the fields
 * start as a list holding just the default field, and the limits start empty. Each menu has its
 * own expanded flag; its header toggles it, and choosing an option clears it.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.ui.composables.AccordionMenu
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.SolidDragHandle
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * Bottom sheet to choose the field to search in and the limit of the search, then submit them or
 * scan a barcode to search with them. The choice is only applied by a button; dismissing the sheet
 * keeps the criteria as they were.
 *
 * @param searchViewModel Instance of [SearchViewModel]
 * @param searchFieldsViewModel Instance of [SearchFieldsViewModel] with the fields and limits
 * @param sheetState State of modal
 */
@Composable
fun SearchCriteriaBottomSheet(
    searchViewModel: SearchViewModel,
    searchFieldsViewModel: SearchFieldsViewModel,
    sheetState: SheetState,
) {
    // Before the fields load, the menu still offers the default field, so a field is always
    // selectable.
    val searchFields by searchFieldsViewModel.searchFields
        .observeAsState(listOf(searchFieldsViewModel.defaultSearchBy))
    // Until the limits load, the limits menu opens onto an empty list.
    val searchLimits by searchFieldsViewModel.searchLimits.observeAsState(emptyList())

    // The sheet edits its own copy of the criteria, starting from the ones in use.
    var selectedField by remember {
        // remember has no keys, so the copy is taken once when the sheet first composes. Later
        // changes to the view model's selection do not reset it while the sheet stays composed.
        mutableStateOf(searchViewModel.selectedSearchBy.value ?: searchFieldsViewModel.defaultSearchBy)
    }
    // This can stay null when both the view model's limit and the default limit are null. The menu
    // then shows the default-limit text, and the buttons stay disabled.
    var selectedLimit by remember {
        mutableStateOf(searchViewModel.selectedSearchLimit.value ?: searchFieldsViewModel.defaultSearchLimit)
    }
    // The two flags are independent, so both menus can be open at once; both start collapsed.
    var fieldsExpanded by remember { mutableStateOf(false) }
    var limitsExpanded by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = { searchViewModel.closeSearchCriteriaSheet() },
        sheetState = sheetState,
        containerColor = colorResource(R.color.backgroundCard),
        dragHandle = { SolidDragHandle(accessibilityDescriptionId = R.string.composables_drag_handle_search) },
        modifier = Modifier.testTag("search criteria bottom sheet")
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = stringResource(R.string.discover_search_criteria_label),
                modifier = Modifier.semantics { heading() },
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
            searchCriteriaSheetSpacer()
            // Fields are matched by id, so a field counts as chosen even when it is a different
            // instance with the same id.
            CriteriaMenu(
                label = stringResource(R.string.discover_search_criteria_button_fields),
                accessibilityLabel = stringResource(R.string.discover_search_criteria_accessibility_label_fields),
                selectedText = selectedField.value,
                options = searchFields,
                optionText = { it.value },
                isSelected = { it.id == selectedField.id },
                isExpanded = fieldsExpanded,
                brandColor = searchFieldsViewModel.brandColor,
                testTag = "search criteria fields",
                onClick = { fieldsExpanded = !fieldsExpanded },
                onSelect = {
                    selectedField = it
                    fieldsExpanded = false
                }
            )
            // Limits are matched by key. When selectedLimit is null, no option gets the check
            // mark.
            CriteriaMenu(
                label = stringResource(R.string.discover_search_criteria_button_limits),
                accessibilityLabel = stringResource(R.string.discover_search_criteria_accessibility_label_limits),
                selectedText = selectedLimit?.value ?: stringResource(R.string.discover_search_criteria_limits_default),
                options = searchLimits,
                optionText = { it.value },
                isSelected = { it.key == selectedLimit?.key },
                isExpanded = limitsExpanded,
                brandColor = searchFieldsViewModel.brandColor,
                testTag = "search criteria limits",
                onClick = { limitsExpanded = !limitsExpanded },
                onSelect = {
                    selectedLimit = it
                    limitsExpanded = false
                }
            )
            searchCriteriaSheetSpacer()
            // The criteria always go together, so a limit must be known (it is once the limits
            // have loaded).
            val limit = selectedLimit ?: searchFieldsViewModel.defaultSearchLimit
            // The limit is captured in this composition, and the let guard means a null limit
            // never reaches the view model even if a click slips past enabled.
            Button(
                text = stringResource(R.string.discover_search_criteria_button_submit),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("search criteria submit"),
                style = ButtonStyle.FILLED,
                icon = ButtonIcon.SQUARECHECK,
                enabled = limit != null,
                onClick = { limit?.let { searchViewModel.searchCriteriaOnSubmit(selectedField, it) } }
            )
            // Scanning sends the same field and limit as submit does; only the view model call
            // differs.
            Button(
                text = stringResource(R.string.discover_search_button_scan_barcode),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("search criteria scan"),
                style = ButtonStyle.OUTLINED,
                icon = ButtonIcon.BARCODE,
                enabled = limit != null,
                onClick = { limit?.let { searchViewModel.searchCriteriaOnScanBarcode(selectedField, it) } }
            )
        }
    }
}

/**
 * One criterion: a header with the current choice that opens the list of choices.
 */
@Composable
private fun <T> CriteriaMenu(
    label: String,
    accessibilityLabel: String,
    selectedText: String,
    options: List<T>,
    optionText: (T) -> String,
    isSelected: (T) -> Boolean,
    isExpanded: Boolean,
    brandColor: Color,
    testTag: String,
    onClick: () -> Unit,
    onSelect: (T) -> Unit
) {
    // Generic over the option type, so both menus share one layout and take their text and
    // selection through lambdas. The header's semantics are merged into one dropdown item. It
    // passes the accessibility label and an open or closed string resource to the description and
    // state helpers.
    AccordionMenu(
        isExpanded = isExpanded,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .testTag(testTag)
            .semantics(mergeDescendants = true) {
                description(accessibilityLabel)
                state(
                    if (isExpanded) R.string.common_accessibility_dropdown_list_open
                    else R.string.common_accessibility_dropdown_list_closed
                )
                role = Role.DropdownList
            },
        menuLabel = {
            Column {
                Text(
                    text = label,
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp)
                )
                Text(
                    text = selectedText,
                    style = TextStyle(
                        color = colorResource(R.color.textPrimary),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        },
        menuContent = {
            Column {
                // Every option is drawn each time the menu content composes; there is no lazy
                // list, so long option lists are composed all at once.
                options.forEach { option ->
                    val selected = isSelected(option)
                    // The test tag joins the menu's tag and the option text, for example "search
                    // criteria fields Title" for an option whose text is Title.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 12.dp)
                            .testTag("$testTag ${optionText(option)}")
                            .semantics(mergeDescendants = true) {
                                // Selection is exposed twice: as the standard selected flag, and
                                // as a selected or unselected string resource passed to the state
                                // helper.
                                this.selected = selected
                                state(
                                    if (selected) R.string.common_accessibility_item_selected
                                    else R.string.common_accessibility_item_unselected
                                )
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = optionText(option),
                            modifier = Modifier.weight(1f),
                            style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 16.sp)
                        )
                        // Only the selected option gets a check mark, tinted with the brand colour
                        // and hidden from accessibility by its null description.
                        if (selected) {
                            Icon(
                                painter = painterResource(R.drawable.check),
                                contentDescription = null,
                                tint = brandColor
                            )
                        }
                    }
                }
            }
        },
        onClick = onClick
    )
}
