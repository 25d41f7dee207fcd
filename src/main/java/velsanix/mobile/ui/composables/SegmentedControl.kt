/*
 * Renders a Material 3 single-choice segmented row. Borders, the selected fill and unselected text
 * all use the brand color from AppPrefs. Selection lives only in the caller's MutableState: each
 * segment compares its index with it to decide whether it is selected, and writes its index on
 * tap. An index outside the list leaves no segment selected.
 */
package velsanix.mobile.ui.composables

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs

/**
 * A row of mutually exclusive segments, one per entry of [itemList]. Tapping a segment writes its
 * index into [selectedIndex], which the caller reads to choose what to show.
 */
@Composable
fun SegmentedControl(
    itemList: List<String>,
    selectedIndex: MutableState<Int>,
    modifier: Modifier = Modifier
) {
    // Read through Koin's global context on every composition; this throws if no Koin application
    // is running.
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // itemShape with index and count rounds only the outer corners of the first and last
        // segments. The empty icon slot replaces the default check mark on the selected segment.
        // Test tags come from the labels, so two equal labels give two segments the same tag.
        itemList.forEachIndexed { index, label ->
            SegmentedButton(
                selected = selectedIndex.value == index,
                onClick = { selectedIndex.value = index },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = itemList.size),
                modifier = Modifier.testTag("segment $label"),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = brandColor,
                    activeContentColor = colorResource(id = R.color.textInverted),
                    activeBorderColor = brandColor,
                    inactiveContainerColor = colorResource(id = R.color.backgroundCard),
                    inactiveContentColor = brandColor,
                    inactiveBorderColor = brandColor
                ),
                icon = {}
            ) {
                // Limited to one line with an ellipsis, so a long label is cut rather than wrapped
                // onto more lines.
                Text(text = label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
