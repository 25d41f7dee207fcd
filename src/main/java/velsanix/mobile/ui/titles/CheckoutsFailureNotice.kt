/*
 * Composable notice for a failed checkouts load. The constructor flag picks the digital or
 * physical message, retry action and test tag, and all three feed one danger-coloured NoticeRow.
 * The content is an extension on AnimatedVisibilityScope, so it is called from inside animated
 * visibility content.
 */
package velsanix.mobile.ui.titles

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.viewmodel.titles.TitlesViewModel

/**
 * Notice shown when loading the digital or the physical checkouts failed,
 * with a button to try loading them again.
 *
 * @param digitalCheckoutsFailed whether the digital checkouts failed rather than the physical ones
 */
class CheckoutsFailureNotice(
    private val digitalCheckoutsFailed: Boolean,
    private val titlesViewModel: TitlesViewModel
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // All three values come from the same flag, so message, retry and tag always match. With
        // the flag true, the tag becomes "titles digital checkouts failure notice".
        val (noticeMessage, retryFunction, testTagIdentifier ) = if (digitalCheckoutsFailed) {
            Triple(
                stringResource(id = R.string.titles_message_digital_checkouts_error),
                LoadDigitalCheckouts(titlesViewModel),
                "digital"
            )
        } else {
            Triple(
                stringResource(id = R.string.titles_message_physical_checkouts_error),
                LoadPhysicalCheckouts(titlesViewModel),
                "physical"
            )
        }
        // The row's onClick is the selected retry object, so tapping try again reloads only the
        // kind of checkouts that failed.
        NoticeRow(
            color = colorResource(R.color.danger),
            modifier = Modifier
                .padding(bottom = 24.dp)
                .testTag("titles $testTagIdentifier checkouts failure notice"),
            primaryText = noticeMessage,
            callToActionText = stringResource(R.string.titles_button_try_again),
            image = Icons.Outlined.Info ,
            onClick = retryFunction
        )
    }
}
