package velsanix.mobile.ui.discover

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import velsanix.mobile.R
import velsanix.mobile.ui.composables.ScreenTopBar

object ComposableSingletonsDiscover {
    /**
     * Held once in this object so every caller reuses one top-bar lambda showing the Discover
     * title.
     */
    internal var `lambda-1` : (@Composable AnimatedVisibilityScope.() -> Unit) = {
        ScreenTopBar(
            title= stringResource(R.string.discover_screen_label)
        )
    }
}
