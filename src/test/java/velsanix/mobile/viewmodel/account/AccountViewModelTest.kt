/*
 * Signs in as patron 21000000003 against the stub server, fills PatronState with the patron info
 * and AppPrefs with the "main" config fetched through the app's own repositories, then drives
 * AccountViewModel. The painter is made asynchronously, so each step waits with await while the
 * main looper runs. The drawn modules are compared with the Code 128 encoding of the patron
 * number; the painter handed out through openBarcodeSheet is passed to
 * PatronBarcodeViewModel.onStartup; switching the config's symbology to QR clears the painter.
 */
package velsanix.mobile.viewmodel.account

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.google.zxing.oned.Code128Writer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp

/** The patron's barcode for the account screen and the card sheet; none for an unknown symbology. */
@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {

    @get:Rule
    val app = TestApp()

    /** Which modules the painter draws black, one pixel each. */
    private fun modules(painter: Painter, count: Int): List<Boolean> {
        // One pixel per module in a single row, so the painter must fill exactly count pixels for
        // each module to land on its own pixel.
        val bitmap = ImageBitmap(count, 1)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(count.toFloat(), 1f)) {
            with(painter) { draw(size) }
        }
        return IntArray(count).also { bitmap.readPixels(it, 0, 0, count, 1) }.map { it == Color.Black.toArgb() }
    }

    @Test
    fun patronBarcodeIsDrawnAndShownOnTheCardSheet() {
        app.login("21000000003", "2468")
        app.get<PatronState>().getPatronInfo().value = runBlocking { app.get<LoginRepository>().getPatronInfo().getOrThrow() }
        val prefs = app.get<AppPrefs>()
        prefs.appConfig = runBlocking { app.get<PatronConfigRepository>().getLatestConfig("main").getOrThrow() }
        // The patron info and config are set before the view model is fetched and asked for a
        // painter.
        val vm = app.get<AccountViewModel>()

        vm.generateBarcodePainter()
        await { vm.barcodePainter.value != null }
        // The expected bars encode the patron number with Code 128, so the "main" config must name
        // that symbology for this patron.
        val expected = Code128Writer().encode("21000000003").toList()
        assertEquals(expected, modules(vm.barcodePainter.value!!, expected.size))

        var opened: Painter? = null
        // The observer keeps the painter the view model hands to the card sheet.
        vm.openBarcodeSheet.observeForever { opened = it }
        vm.expandBarcode()
        await { opened != null }
        val sheet = app.get<PatronBarcodeViewModel>().apply { onStartup(opened) }
        // The sheet shows the same painter instance, not one drawn again.
        assertSame(vm.barcodePainter.value, sheet.barcodePainter.value)
        assertEquals("Robin Park", sheet.patronInfo.value!!.displayName)

        // Only the symbology changes; the config is assigned back so the preference holds the new
        // value.
        prefs.appConfig = prefs.appConfig.copy(patronBarcodeSymbology = "QR")
        vm.generateBarcodePainter()
        await { vm.barcodePainter.value == null }
    }
}
