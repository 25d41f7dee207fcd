/*
 * Stacks a notice's parts in a centred column in a fixed order: image, primary line, secondary
 * line, button. Each optional part whose argument is null is dropped. The column's tag lets tests
 * tell one notice from another, and the button uses the filled style of Button.
 */
package velsanix.mobile.ui.composables

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R

/**
 * Centered notice for an empty or failed list: an image ([tint] recolors it when given), a primary
 * line, an optional secondary line and an optional button that calls [onClicked]. [image] is
 * the image already decoded from its drawable; a null image is left out.
 */
@Composable
fun IssueView(
    primaryText: String,
    secondaryText: String?,
    buttonText: String?,
    image: Bitmap?,
    tint: Color?,
    onClicked: () -> Unit,
    testTag: String
) {
    // spacedBy puts 12dp only between the parts that are present, so the button's own 12dp top
    // padding makes 24dp above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image has no content description, so screen readers skip it; a null tint leaves it
        // in its own colors.
        image?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                colorFilter = tint?.let { color -> ColorFilter.tint(color) }
            )
        }
        Text(
            text = primaryText,
            style = TextStyle(
                color = colorResource(id = R.color.textPrimary),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        )
        // A null secondary line leaves no gap, but an empty string still takes a line's height and
        // its 12dp spacing.
        secondaryText?.let {
            Text(
                text = it,
                style = TextStyle(
                    color = colorResource(id = R.color.textSecondary),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            )
        }
        // The button appears only when buttonText is set; onClicked must be given even when the
        // button never shows.
        buttonText?.let {
            Button(
                text = it,
                modifier = Modifier.padding(top = 12.dp),
                style = ButtonStyle.FILLED,
                onClick = onClicked
            )
        }
    }
}
