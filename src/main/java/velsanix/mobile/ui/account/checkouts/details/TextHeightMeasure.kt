/*
 * Layout callback that writes a text element's bottom edge, in root coordinates, into a shared
 * MutableFloatState.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class TextHeightMeasure(private val textBottomInRoot: MutableFloatState) : (LayoutCoordinates) -> Unit {
    /**
     * The bottom edge is the top position plus the measured height, so a top of 200 px with a
     * height of 48 px stores 248.
     */
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        // Stores the text's bottom edge in root coordinates
        textBottomInRoot.floatValue =
            layoutCoordinates.positionInRoot().y + layoutCoordinates.size.height
    }
}
