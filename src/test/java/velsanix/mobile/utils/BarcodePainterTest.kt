/*
 * Checks that barcodePainter draws exactly the bar pattern the matching ZXing one-dimensional
 * writer produces for a valid value, and gives null for a value outside the symbology's character
 * set, a null value, or an unknown or null symbology. Each valid case encodes the value with a
 * writer, draws the painter into a bitmap through drawnModules, and compares the black and white
 * modules read back with the writer's boolean array, one entry per module.
 */
package velsanix.mobile.utils

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.google.zxing.oned.CodaBarWriter
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.Code39Writer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing into the ImageBitmap produce real pixels that readPixels can
 * read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodePainterTest {

    /**
     * This class does not use TestApp, so it stops Koin itself after each test, as TestApp.after
     * does.
     */
    @After
    fun tearDown() = stopKoin()

    /** Draws the painter 3 px per module and tells, per module, whether its middle is black. */
    private fun drawnModules(painter: Painter, moduleCount: Int): List<Boolean> {
        // Three pixels per module leave a middle pixel clear of any blending at the module edges;
        // for example module 5 spans x 15 to 17 and is read at x 16.
        val width = moduleCount * 3
        val bitmap = ImageBitmap(width, 4)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(width.toFloat(), 4f)) {
            with(painter) { draw(size) }
        }
        val pixels = IntArray(width)
        // Row 2 of the 4 rows is read, away from the top and bottom edges.
        bitmap.readPixels(pixels, startX = 0, startY = 2, width = width, height = 1)
        return List(moduleCount) { pixels[it * 3 + 1] == Color.Black.toArgb() }
    }

    @Test
    fun validCodesDrawTheirBars() {
        // For Codabar the writer is given "A2100B" with its start and stop characters, while the
        // painter gets "2100" and "A" and "B" as separate arguments, so the expected pattern
        // includes both guards.
        val cases = listOf(
            Triple("21000000001", "Code128", Code128Writer().encode("21000000001")),
            Triple("2100-ABC", "Code39", Code39Writer().encode("2100-ABC")),
            Triple("2100", "Codabar", CodaBarWriter().encode("A2100B")),
        )
        for ((value, symbology, modules) in cases) {
            // Only Codabar is given start and stop characters.
            val painter = if (symbology == "Codabar") barcodePainter(value, symbology, "A", "B") else barcodePainter(value, symbology)
            assertNotNull(symbology, painter)
            // The painter has to stretch its modules over the whole drawn width, since each module
            // must land on its own 3 px column for the lists to match.
            assertEquals(symbology, modules.toList(), drawnModules(painter!!, modules.size))
        }
    }

    @Test
    fun code39ValueOutsideItsSetDrawsNothing() {
        // Lower-case letters and the underscore fall outside Code 39's set; a null value also
        // gives no painter.
        assertNull(barcodePainter("2100abc", "Code39"))
        assertNull(barcodePainter("21_00", "Code39"))
        assertNull(barcodePainter(null, "Code39"))
    }

    @Test
    fun unknownSymbologyDrawsNothing() {
        // A symbology that is not one-dimensional, or none at all, gives null.
        assertNull(barcodePainter("21000000001", "QR"))
        assertNull(barcodePainter("21000000001", null))
    }
}
