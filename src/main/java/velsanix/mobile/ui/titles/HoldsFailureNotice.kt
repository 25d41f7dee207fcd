/*
 * Shows a danger-colored notice with an info icon and a try-again action when loading holds fails.
 * The flag picks the digital or the physical message, retry handler and test-tag prefix. Tapping
 * the action runs the matching retry on the view model.
 */
package velsanix.mobile.ui.titles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.viewmodel.titles.TitlesViewModel

@Composable
internal fun HoldsFailureNotice(
    digitalHoldsFailed: Boolean,
    titlesViewModel: TitlesViewModel
) {
    // These vals are declared without values, so Kotlin requires each branch below to assign all
    // three exactly once.
    val text: String
    val onConfirmation: () -> Unit
    val tagNamePrefix: String
    if (digitalHoldsFailed) {
        text = stringResource(id = R.string.titles_message_digital_holds_error)
        onConfirmation = RetryDigitalHolds(titlesViewModel)
        tagNamePrefix = "digital"
    } else {
        text = stringResource(id = R.string.titles_message_physical_holds_error)
        onConfirmation = RetryPhysicalHolds(titlesViewModel)
        tagNamePrefix = "physical"
    }
    // The tag embeds the prefix, so false gives "titles physical holds failure notice"; the notice
    // also gets 24 dp of bottom padding.
    NoticeRow(
        colorResource(id = R.color.danger), Modifier
            .padding(bottom = 24.dp)
            .testTag("titles $tagNamePrefix holds failure notice"),
        primaryText = text,
        callToActionText = stringResource(id = R.string.titles_button_try_again),
        image = Icons.Outlined.Info,
        onClick = onConfirmation,
    )
}
