/*
 * Lays out a Row padded 24 dp horizontally and 16 dp vertically, with a large serif title at the
 * start and a nested row for the caller's action content. The title takes weight 1, so it fills
 * whatever width the actions leave. A long title is cut to one line with an ellipsis instead of
 * pushing the actions off the bar.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R

/**
 * Title bar of a tab's main screen: the title as a heading at the start, [actions] at the end.
 */
@Composable
fun ScreenTopBar(
    title: String,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // SpaceBetween only matters when the title's weight leaves space over. Because the title
    // absorbs the free width, the actions end up flush with the end padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                color = colorResource(id = R.color.textPrimary),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif
            )
        )
        // The actions lambda runs in this inner Row's scope, so actions can use RowScope modifiers
        // and are centred vertically against the title.
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}
