/*
 * Layout callback that writes a column's top edge, in root coordinates, into a shared
 * MutableFloatState.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class ColumnHeightMeasure(private val columnTopInRoot: MutableFloatState) : (LayoutCoordinates) -> Unit {
    /**
     * Writing floatValue notifies snapshot readers of this state, so code that reads it is
     * refreshed whenever the column moves.
     */
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        // Stores the column's top edge in root coordinates
        columnTopInRoot.floatValue = layoutCoordinates.positionInRoot().y
    }
}
