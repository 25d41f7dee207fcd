/*
 * Builds a barcode Painter from a value and a symbology name, or returns null. Each branch of the
 * when sets both a normalized value and a barcode type. A painter is built only when both are
 * non-null, so an unknown symbology, a null value, or a Code39 value with characters outside its
 * set yields null.
 */
package velsanix.mobile.utils

import androidx.compose.ui.graphics.painter.Painter
import io.github.alexzhirkevich.qrose.oned.BarcodePainter
import io.github.alexzhirkevich.qrose.oned.BarcodeType

fun barcodePainter(
    value: String?,
    symbology: String?,
    startCharacter: String? = null,
    stopCharacter: String? = null,
): Painter? {
    val normalizedValue: String?
    val barcodeType: BarcodeType?

    when (symbology) {
        "Code128" -> {
            normalizedValue = value
            barcodeType = BarcodeType.Code128
        }
        "Code39" -> {
            val code39Characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.\$/+% "
            // A value is accepted only if every character is in the set above. For example "abc"
            // is rejected because it is lowercase, while an empty string passes.
            val allMatch = (value != null && value.all { code39Characters.contains(it) })
            if (allMatch) {
                normalizedValue = value
                barcodeType = BarcodeType.Code39
            } else {
                normalizedValue = null
                barcodeType = null
            }
        }
        "Codabar" -> {
            // Codabar wraps the value in its start and stop characters and skips either one when
            // null: "A", "123", null gives "A123".
            normalizedValue = value?.let {
                listOfNotNull(startCharacter, it, stopCharacter).joinToString(separator = "")
            }
            barcodeType = BarcodeType.Codabar
        }
        else -> {
            normalizedValue = null
            barcodeType = null
        }
    }
    return if (normalizedValue != null && barcodeType != null) {
        // If the painter constructor throws on this value, the exception is swallowed and the
        // result is null.
        runCatching {
            BarcodePainter(normalizedValue, barcodeType)
        }.getOrNull()
    } else null
}
