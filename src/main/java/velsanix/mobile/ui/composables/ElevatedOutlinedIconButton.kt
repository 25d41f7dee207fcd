/*
 * Wraps an OutlinedIconButton in a transparent Surface that only draws the shadow. Both get the
 * same shape, so the shadow follows the outline.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * An [OutlinedIconButton] lifted by a shadow of [elevation] in the button's [shape].
 */
@Composable
fun ElevatedOutlinedIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape,
    colors: IconButtonColors,
    border: BorderStroke?,
    elevation: Dp,
    content: @Composable () -> Unit
) {
    // The caller's modifier goes on the Surface, so size and padding set there shape the shadow as
    // well as the button inside.
    Surface(
        modifier = modifier,
        shape = shape,
        color = Color.Transparent,
        shadowElevation = elevation
    ) {
        OutlinedIconButton(
            onClick = onClick,
            shape = shape,
            colors = colors,
            border = border,
            content = content
        )
    }
}
