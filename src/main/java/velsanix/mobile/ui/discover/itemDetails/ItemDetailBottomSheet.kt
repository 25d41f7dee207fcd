/*
 * Shows a modal sheet listing one field's values, driven by three LiveData values of
 * ItemDetailsViewModel: bottomSheetState, sheetHeader and sheetList. The view model asks for the
 * sheet to open or close through bottomSheetState. An effect keyed on that value animates the
 * sheet and then reports back with afterOpenSheet or afterCloseSheet. Tapping a value closes the
 * sheet and passes the value on, but only when isSheetFieldClickable is true; a dismiss gesture
 * only asks the view model to close.
 */
package velsanix.mobile.ui.discover.itemDetails

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel

/**
 * Lists the values of a field that has several (authors, subjects, series, dates). When the field
 * is searchable, choosing a value searches for it; otherwise the values are only shown.
 */
@Composable
fun ItemDetailBottomSheet(itemDetailsViewModel: ItemDetailsViewModel) {
    // Passing true skips the partially expanded state, so the sheet moves only between hidden and
    // fully expanded.
    val sheetState = rememberModalBottomSheetState(true)
    // LiveEvent gives a new observer no earlier value, so the values set before the sheet opened
    // are the initial ones.
    val sheetStateEnum by itemDetailsViewModel.bottomSheetState
        .observeAsState(itemDetailsViewModel.bottomSheetState.value ?: itemDetailsViewModel.defaultBottomSheetState)
    // A null header is drawn as empty text, and a null list is drawn as no rows through orEmpty
    // below.
    val header by itemDetailsViewModel.sheetHeader.observeAsState(itemDetailsViewModel.sheetHeader.value)
    val values by itemDetailsViewModel.sheetList.observeAsState(itemDetailsViewModel.sheetList.value)
    // The view model is read on each composition, and one result applies to every row: all values
    // are tappable or none are.
    val isClickable = itemDetailsViewModel.isSheetFieldClickable()

    // The empty dragHandle lambda draws no handle at all.
    ModalBottomSheet(
        onDismissRequest = { itemDetailsViewModel.closeSheet() },
        sheetState = sheetState,
        containerColor = colorResource(R.color.backgroundCard),
        dragHandle = { },
        modifier = Modifier.testTag("item detail field sheet")
    ) {
        Column(
            modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = header ?: "",
                modifier = Modifier.semantics { heading() },
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
            LazyColumn {
                // Rows are keyed by position and tagged by their text, so two equal values get the
                // same test tag.
                items(values.orEmpty()) { value ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = isClickable) {
                                // The sheet is asked to close before the value is handed on, so
                                // the close request is in place before the click is handled.
                                itemDetailsViewModel.closeSheet()
                                itemDetailsViewModel.onSheetFieldClick(value)
                            }
                            .padding(vertical = 12.dp)
                            .testTag("item detail field sheet $value")
                            .semantics(mergeDescendants = true) {
                                // Without a click action the row gets no role and is read as plain
                                // text.
                                if (isClickable) role = Role.Button
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = value,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = colorResource(R.color.textPrimary),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                        // The arrow is only a visual cue for tappable rows; with a null content
                        // description it is not announced.
                        if (isClickable) {
                            Icon(
                                painter = painterResource(R.drawable.arrow_right),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .size(12.dp),
                                tint = colorResource(R.color.actionGray)
                            )
                        }
                    }
                    HorizontalDivider(color = colorResource(R.color.utilityGray))
                }
            }
        }
    }

    // Expand or hide the sheet when its requested state changes
    LaunchedEffect(sheetStateEnum) {
        // Each step waits for the animation before it calls back. If bottomSheetState changes
        // mid-animation, the effect is cancelled inside expand or hide and that after-call is
        // skipped. Any other state does nothing.
        when (sheetStateEnum) {
            SheetStateEnum.OPENING -> {
                sheetState.expand()
                itemDetailsViewModel.afterOpenSheet()
            }
            SheetStateEnum.CLOSING -> {
                sheetState.hide()
                itemDetailsViewModel.afterCloseSheet()
            }
            else -> {}
        }
    }
}
