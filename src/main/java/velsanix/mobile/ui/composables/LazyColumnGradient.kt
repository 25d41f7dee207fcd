package velsanix.mobile.ui.composables

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * A [LazyColumn] whose content fades out at an edge while there is more to scroll to past it.
 */
@Composable
fun LazyColumnGradient(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit
) {
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = modifier.fadingEdges(
            fadeTop = { listState.canScrollBackward },
            fadeBottom = { listState.canScrollForward }
        ),
        state = listState,
        verticalArrangement = verticalArrangement,
        content = content
    )
}

/**
 * [verticalScroll] with the same fading edges as [LazyColumnGradient]: the content fades out at the
 * top once scrolled down, and at the bottom while more lies below.
 */
fun Modifier.verticalScrollWithGradient(scrollState: ScrollState): Modifier =
    fadingEdges(
        fadeTop = { scrollState.canScrollBackward },
        fadeBottom = { scrollState.canScrollForward }
    ).verticalScroll(scrollState)

/**
 * Masks the drawn content with a 24dp transparent-to-opaque ramp at each edge the lambdas allow.
 * They are read while drawing, so scrolling redraws the edges without recomposing.
 */
private fun Modifier.fadingEdges(fadeTop: () -> Boolean, fadeBottom: () -> Boolean): Modifier =
    graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            val fade = 24.dp.toPx().coerceAtMost(size.height / 2)
            if (fadeTop()) {
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black),
                        startY = 0f,
                        endY = fade
                    ),
                    blendMode = BlendMode.DstIn
                )
            }
            if (fadeBottom()) {
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startY = size.height - fade,
                        endY = size.height
                    ),
                    blendMode = BlendMode.DstIn
                )
            }
        }
