/*
 * Draws a Material close icon button tinted with the brand color from AppPrefs, with a localized
 * description for screen readers.
 */
package velsanix.mobile.ui.composables

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs

/**
 * An "X" button in the brand color, announced as "Close".
 */
@Composable
fun CloseButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Read from Koin's global container on each recomposition, so Koin must be started before this
    // draws or get() throws.
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(id = R.string.common_button_close),
            tint = brandColor
        )
    }
}
