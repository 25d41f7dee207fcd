/*
 * Lays out a 56 dp bar in the card color as a Box. The back button sits at the centre-start, and
 * the title is centred across the full width. The title is padded 56 dp on both sides, so a long
 * title stops short of the button and ends in an ellipsis. The icon tint is the brand color, read
 * from AppPrefs through Koin's global context each time the bar composes.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs

/**
 * Title bar of a screen reached from another: a back button at the start that calls
 * [navigationAction], and the title centered. [modifier] goes on the back button, so callers can
 * tag the button itself.
 */
@Composable
fun ScreenBackTopBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationAction: () -> Unit
) {
    // Fetched from Koin's global context rather than passed in. GlobalContext.get() throws if no
    // Koin application has been started, so one must be running before this composes.
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(colorResource(id = R.color.backgroundCard)),
        contentAlignment = Alignment.CenterStart
    ) {
        // The caller's modifier is extended here rather than on the Box, so a tag given by the
        // caller lands on the button. The 4 dp start padding is appended after the caller's own
        // modifiers.
        IconButton(
            onClick = navigationAction,
            modifier = modifier.padding(start = 4.dp)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = R.string.common_button_back),
                tint = brandColor
            )
        }
        // The same 56 dp padding on both sides keeps the text clear of the back button on the
        // left. Because the padding is symmetric, the title stays centred on the bar rather than
        // on the space left of the button. The heading semantics let screen readers jump to the
        // title.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 56.dp)
                .semantics { heading() },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                color = colorResource(id = R.color.textPrimary),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        )
    }
}
