/*
 * Draws a book cover at a fixed size inside a gray box whose top-end and bottom-end corners are
 * rounded. When coverArt is null, the gray box alone is shown. Otherwise the bitmap is stretched
 * over the box. Parameters switch on an optional drop shadow and an optional test tag on the
 * image.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import velsanix.mobile.R

@Composable
fun BookCoverArt(
    size: DpSize,
    coverArt: ImageBitmap?,
    modifier: Modifier = Modifier,
    hasShadow: Boolean = false,
    imageTestTag: String? = null
) {
    // The same shape is used for both the shadow and the clip, so the shadow outline matches the
    // clipped cover.
    val roundedCornerShape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 10.dp,
        bottomEnd = 10.dp,
        bottomStart = 0.dp
    )
    val coverArtModifier = Modifier
        .size(size)
        .then(
            if (hasShadow) Modifier.shadow(elevation = 5.dp, shape = roundedCornerShape) else Modifier
        )

    // Modifier order matters here. The caller's modifier comes first, then the size and optional
    // shadow, then the clip and background. Because the shadow comes before the clip, the clip
    // does not cut it off, and the gray background fills only the rounded shape.
    Box(
        modifier = Modifier
            .then(modifier)
            .then(coverArtModifier)
            .clip(roundedCornerShape)
            .background(colorResource(id = R.color.actionGray)),
        contentAlignment = Alignment.TopStart
    ) {
        // A null bitmap adds no child, leaving the gray background as a placeholder.
        coverArt?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                contentScale = ContentScale.FillBounds, // stretches the image to fill the parent Box
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (imageTestTag.isNullOrBlank()) {
                            // A null or blank imageTestTag adds no tag, so tests can find the
                            // image only when a non-blank tag is passed.
                            Modifier
                        } else {
                            Modifier.testTag(imageTestTag)
                        }
                    )
            )
        }
    }
}
