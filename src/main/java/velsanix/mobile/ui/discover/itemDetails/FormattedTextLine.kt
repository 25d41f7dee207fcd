/*
 * Draws one line of secondary-coloured text at 13sp and normal weight, padded 4dp vertically and
 * 12dp horizontally. It is internal, so only code in this module can use it.
 */
package velsanix.mobile.ui.discover.itemDetails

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

@Composable
internal fun FormattedTextLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 4.dp, horizontal = 12.dp),
        style = TextStyle(
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            color = colorResource(id = R.color.textSecondary)
        )
    )
}
