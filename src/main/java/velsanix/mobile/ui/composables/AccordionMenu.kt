/*
 * Renders a collapsible section: a clickable header row holding the caller's label and an up or
 * down arrow, with the caller's content animating in and out below it. No expansion state is kept
 * here. The caller passes isExpanded and changes it in onClick, and the new value then drives both
 * the arrow and the content's visibility.
 */
package velsanix.mobile.ui.composables

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import velsanix.mobile.R

@Composable
fun AccordionMenu(
    isExpanded: Boolean,
    modifier: Modifier = Modifier,
    menuLabel: @Composable () -> Unit,
    menuContent: @Composable AnimatedVisibilityScope.() -> Unit,
    onClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
    ) {
        // The caller's modifier goes on this header row, not the outer Column, so its sizing and
        // the clickable area cover only the label and arrow, not the expanded content.
        Row(
            modifier = modifier.clickable { onClick.invoke() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            menuLabel.invoke()

            // Animates the swap between the two arrow icons when isExpanded changes: true shows
            // the up arrow and false the down arrow.
            AnimatedContent(
                targetState = isExpanded,
                label = ""
            ) {
                if (it) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowUp,
                        contentDescription = "",
                        tint = colorResource(id = R.color.black),
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowDown,
                        contentDescription = "",
                        tint = colorResource(id = R.color.black),
                    )
                }
            }
        }

        // menuContent runs inside AnimatedVisibilityScope, so it can use that scope's enter and
        // exit modifiers. It stays composed only while visible or while animating out.
        AnimatedVisibility(
            visible = isExpanded,
            content = menuContent
        )
    }
}
