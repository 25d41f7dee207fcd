// STAND-IN: not the qrose library. A small replacement for io.github.alexzhirkevich.qrose.oned (not
// served by any registry here) with only the members utils/BarcodeHelper.kt uses. The encoding is
// done by com.google.zxing:core.
package io.github.alexzhirkevich.qrose.oned

import com.google.zxing.oned.CodaBarWriter
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.Code39Writer
import com.google.zxing.oned.OneDimensionalCodeWriter

/**
 * The one-dimensional symbologies a [BarcodePainter] can draw, each with the zxing writer that
 * encodes it.
 */
enum class BarcodeType(internal val writer: () -> OneDimensionalCodeWriter) {
    Code128({ Code128Writer() }),
    Code39({ Code39Writer() }),
    Codabar({ CodaBarWriter() })
}
