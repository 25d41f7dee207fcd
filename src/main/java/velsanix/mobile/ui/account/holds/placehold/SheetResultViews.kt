/*
 * Builds the hold and checkout sheets from small pieces. SheetBody is the padded column that holds
 * a sheet's content: the header, message, detail and choice rows sit inside it, and SheetLoader
 * fills it while a result is pending. A ChoiceRow opens a ChoiceSheet, whose bottom sheet is
 * driven by a view model's SheetStateEnum rather than by state of its own. When that value becomes
 * OPENING or CLOSING, ChoiceSheet runs the expand or hide animation and reports the end through
 * afterOpen or afterClose; any other value leaves the sheet where it is.
 */
package velsanix.mobile.ui.account.holds.placehold

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.ui.composables.CloseButton
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.SheetStateEnum

/*
 * Pieces shared by the hold and checkout sheets: their header, the rows of a form or of a result,
 * the loader and the sheet that offers a list of choices.
 */

/**
 * The sheet's title as a heading, with the close button at the end.
 */
@Composable
internal fun SheetHeader(title: String, onClose: () -> Unit) {
    // The title takes weight 1f, so the Row measures the close button first at its own size and
    // gives the title what is left. A long title wraps instead of pushing the button off the edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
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
        // Every sheet's close button carries the same tag, so a test finds it by that tag
        // whichever sheet is open.
        CloseButton(modifier = Modifier.testTag("sheet close"), onClick = onClose)
    }
}

/**
 * The body of a sheet: padded content in a column.
 */
@Composable
internal fun SheetBody(testTag: String, content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs in ColumnScope, so callers can use weight or align on their
    // children. spacedBy puts 16dp between each pair of children, with none before the first or
    // after the last.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 48.dp)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content
    )
}

/**
 * The message under a result's title.
 */
@Composable
internal fun SheetMessage(text: String) {
    Text(text = text, style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 16.sp))
}

/**
 * A label and its value, on one line.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
    // Merging descendants with an empty semantics block makes the label and value one
    // accessibility node, read out together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is unweighted and keeps its natural width. The value takes the rest after 24dp
        // of padding and is right-aligned, wrapping if it does not fit.
        Text(
            text = label,
            style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 16.sp)
        )
        Text(
            text = value,
            modifier = Modifier
                .padding(start = 24.dp)
                .weight(1f),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End
            )
        )
    }
}

/**
 * A row that opens a list of choices: its label and the current choice, or the prompt while
 * nothing is chosen.
 */
@Composable
internal fun ChoiceRow(label: String, value: String, testTag: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area and ripple cover the 8dp padding too. The
    // merged node is announced as a dropdown list and reads the label and value as one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp)
            .testTag(testTag)
            .semantics(mergeDescendants = true) { role = Role.DropdownList },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp))
            Text(
                text = value,
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
        Icon(
            painter = painterResource(R.drawable.arrow_down),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colorResource(R.color.actionGray)
        )
    }
}

/**
 * Centres the library's loader with 48dp above and below, under a fixed tag that tests wait on.
 */
@Composable
internal fun SheetLoader() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp)
            .testTag("sheet loader"),
        contentAlignment = Alignment.Center
    ) {
        LibraryLoader()
    }
}

/**
 * A sheet listing choices, opened and closed through a view model's sheet state: the after*
 * callbacks report the end of each animation.
 */
@Composable
internal fun ChoiceSheet(
    title: String,
    options: List<String>,
    selected: String,
    brandColor: Color,
    sheetStateEnum: SheetStateEnum,
    testTag: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    afterOpen: () -> Unit,
    afterClose: () -> Unit
) {
    // Passing true skips the partially expanded state, so the sheet is either fully expanded or
    // hidden and expand() goes straight to full height.
    val sheetState = rememberModalBottomSheetState(true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.backgroundCard),
        modifier = Modifier.testTag(testTag)
    ) {
        SheetBody(testTag = "$testTag list") {
            SheetHeader(title = title, onClose = onDismiss)
            LazyColumn {
                // Each row's tag joins the sheet's tag and the option text: testTag "pickup" with
                // option "Main" gives "pickup Main". Rows are keyed by position, and repeated
                // options get repeated tags.
                items(options) { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 12.dp)
                            .testTag("$testTag $option")
                            .semantics(mergeDescendants = true) { role = Role.RadioButton },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = option,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 16.sp)
                        )
                        // Matching is plain string equality. If selected equals no option, as with
                        // a prompt, no row shows a check; if two options equal it, both do.
                        if (option == selected) {
                            Icon(
                                painter = painterResource(R.drawable.check),
                                contentDescription = null,
                                tint = brandColor
                            )
                        }
                    }
                }
            }
        }
    }
    // Keyed on the enum, the effect restarts only when the value changes, cancelling any running
    // animation. Setting the same value again does nothing.
    LaunchedEffect(sheetStateEnum) {
        when (sheetStateEnum) {
            SheetStateEnum.OPENING -> {
                // expand() suspends until the animation ends, so afterOpen runs with the sheet
                // fully open. If the key changes first, for example to CLOSING, the coroutine is
                // cancelled and afterOpen is never called.
                sheetState.expand()
                afterOpen()
            }
            SheetStateEnum.CLOSING -> {
                // hide() likewise suspends to the end of the slide-out, so afterClose runs once
                // the sheet is off screen. It is skipped if the effect is cancelled first.
                sheetState.hide()
                afterClose()
            }
            else -> {}
        }
    }
}
