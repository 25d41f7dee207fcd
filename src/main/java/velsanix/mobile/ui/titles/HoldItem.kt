/*
 * Draws one hold as a tappable 100 by 150 dp cover whose tap action and semantics come from
 * NavigateToHold and HoldItemSemantics built from the view model and hold. When the view model
 * reports the hold available, a check badge is laid over the cover's bottom-right corner.
 */
package velsanix.mobile.ui.titles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.ui.composables.BookCoverArt
import velsanix.mobile.viewmodel.titles.TitlesViewModel

@Composable
fun HoldItem(
    hold: AccountHold,
    titlesViewModel: TitlesViewModel
) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
    ) {
        // The cover gets null while the hold's bitmap value is still null.
        BookCoverArt(
            DpSize(100.dp, 150.dp),
            hold.coverArt.bitmap.value?.asImageBitmap(),
            Modifier
                .clickable(
                    onClick = NavigateToHold(titlesViewModel, hold)
                )
                .semantics(mergeDescendants = false, HoldItemSemantics(hold))
        )

        if (titlesViewModel.isHoldAvailable(hold)) {
            // Background comes before padding, so the coloured circle fills all 24 dp and the icon
            // draws in the inner 16 dp; the offset pushes the badge 4 dp past the corner. With no
            // content description, the badge itself adds nothing for screen readers.
            Icon(
                painter = painterResource(id = R.drawable.check_circle),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(4.dp, 4.dp)
                    .size(24.dp)
                    .background(
                        colorResource(id = R.color.success),
                        CircleShape
                    )
                    .padding(4.dp)
                    .testTag("${hold.title} available icon")
            )
        }
    }
}
