/*
 * Draws a 36 by 5 dp gray pill with 12 dp of space above and below it. The description is resolved
 * before the semantics block because stringResource is composable and cannot run inside that
 * lambda. The lambda captures the already resolved text.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import velsanix.mobile.R

/**
 * Drag handle of a bottom sheet drawn as a solid gray bar, announced with the string
 * [accessibilityDescriptionId].
 */
@Composable
fun SolidDragHandle(accessibilityDescriptionId: Int) {
    val description = stringResource(id = accessibilityDescriptionId)
    // Padding comes first, so the 12 dp margins stay outside the gray background.
    // RoundedCornerShape(percent = 50) makes both ends fully round.
    Box(
        modifier = Modifier
            .padding(vertical = 12.dp)
            .size(width = 36.dp, height = 5.dp)
            .background(
                color = colorResource(id = R.color.utilityGray),
                shape = RoundedCornerShape(percent = 50)
            )
            .semantics { contentDescription = description }
    )
}
