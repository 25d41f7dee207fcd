package velsanix.mobile.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import velsanix.mobile.R

/**
 * Background wash for the top of a screen: R.color.screenGradient at the top, fading to
 * transparent [gradientSize] further down.
 */
@Composable
fun screenGradient(gradientSize: Dp): Brush {
    val endY = with(LocalDensity.current) { gradientSize.toPx() }
    return Brush.verticalGradient(
        colors = listOf(colorResource(id = R.color.screenGradient), Color.Transparent),
        startY = 0f,
        endY = endY
    )
}
