package velsanix.mobile.ui.composables

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R

/**
 * One title in a list: its cover (drawn once [coverArt] holds a bitmap), title, author and
 * [subtitle], then a status line made of [image] and [subtitleView], which get the content scale,
 * text style and modifiers to use. With both [buttonText] and [onButtonClicked] a button follows.
 * [modifier] goes on the whole card, so a clickable modifier makes the card open its title.
 * [index] is the card's position in its list and names the card for tests.
 */
@Composable
fun BookResultCard(
    coverArt: State<Bitmap?>,
    title: String,
    author: String?,
    buttonText: String? = null,
    onButtonClicked: (() -> Unit)? = null,
    subtitle: String?,
    index: Int,
    modifier: Modifier = Modifier,
    image: @Composable (ContentScale, Modifier) -> Unit,
    subtitleView: @Composable (TextStyle, Modifier) -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.backgroundCard))
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .testTag("book result card $index"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        BookCoverArt(
            size = DpSize(width = 64.dp, height = 96.dp),
            coverArt = coverArt.value?.asImageBitmap()
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
            if (!author.isNullOrBlank()) {
                Text(
                    text = author,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = colorResource(id = R.color.textSecondary), fontSize = 15.sp)
                )
            }
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    style = TextStyle(color = colorResource(id = R.color.textSecondary), fontSize = 14.sp)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                image(ContentScale.Fit, Modifier.size(16.dp))
                subtitleView(
                    TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    Modifier.padding(start = 6.dp)
                )
            }
            if (buttonText != null && onButtonClicked != null) {
                Button(
                    text = buttonText,
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = onButtonClicked
                )
            }
        }
    }
}
