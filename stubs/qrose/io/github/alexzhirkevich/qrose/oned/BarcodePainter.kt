// STAND-IN: not the qrose library. A small replacement for io.github.alexzhirkevich.qrose.oned (not
// served by any registry here) with only the members utils/BarcodeHelper.kt uses. The encoding is
// done by com.google.zxing:core.
package io.github.alexzhirkevich.qrose.oned

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Draws [data] as a [type] barcode: black bars for the set modules, stretched to the whole width
 * and height it is given. The value is encoded when the painter is built, so a value the
 * symbology cannot hold throws there (IllegalArgumentException from zxing).
 */
class BarcodePainter(data: String, type: BarcodeType) : Painter() {

    private val modules: BooleanArray = type.writer().encode(data)

    override val intrinsicSize: Size = Size.Unspecified

    override fun DrawScope.onDraw() {
        val moduleWidth = size.width / modules.size
        modules.forEachIndexed { index, set ->
            if (set) {
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(index * moduleWidth, 0f),
                    size = Size(moduleWidth, size.height)
                )
            }
        }
    }
}
