/*
 * Builds composable content that shows a given string as small, secondary-coloured text with fixed
 * padding.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import velsanix.mobile.R

/**
 * Returns a lambda instead of drawing directly, so the text is captured now and the colour
 * resource is resolved only when the lambda runs inside composition.
 */
internal fun FormattedText(text: String): @Composable () -> Unit {
    return {
        // Padding is 12 dp on the sides and 4 dp on top and bottom, with a fixed 13 sp
        // normal-weight style.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = TextStyle(
                color = colorResource(R.color.textSecondary),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal
            )
        )
    }
}
