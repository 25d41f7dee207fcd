/*
 * Renders the app's button on top of Material 3's. buttonStyleDetails turns the style and enabled
 * flag into container colors, a border and a content color. The same content color tints both the
 * icon and the text, so both dim together when the button is disabled.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's button: brand colors from [buttonStyleDetails], an optional leading [ButtonIcon] and a
 * single line of text. A disabled button ignores clicks and is drawn at half opacity.
 */
@Composable
fun Button(
    text: String,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.OUTLINED,
    icon: ButtonIcon? = null,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The disabled look comes from details built with enabled, while Material's own enabled flag
    // stops the clicks.
    val details = buttonStyleDetails(style = style, enabled = enabled, inverted = false)
    // Fully qualified so it calls Material 3's Button; an unqualified name would resolve to this
    // function and recurse.
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = details.buttonColors,
        border = details.border,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon?.let { ButtonIcon(icon = it, color = details.contentColor) }
            // Labels longer than the width are clipped to one line with no ellipsis.
            Text(
                text = text,
                maxLines = 1,
                style = TextStyle(
                    color = details.contentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}
