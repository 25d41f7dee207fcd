package velsanix.mobile.utils

import android.util.Size
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class ImageAnalyzer(
    private val barcodeFormats: List<Int>? = null,
    val callback: (list: List<Barcode>, size: Size) -> Unit,
) : ImageAnalysis.Analyzer {
    // Instantiate Barcode Scanning with desired options; this one client scans every frame
    // handed to this analyzer
    private val options = BarcodeScannerOptions.Builder().apply {
        // A null or empty list leaves the default options, which detect all formats. With
        // several formats the first is also repeated in the vararg; the formats are combined
        // as flags, so the duplicate has no effect.
        if (!barcodeFormats.isNullOrEmpty()) {
            if (barcodeFormats.size == 1) setBarcodeFormats(barcodeFormats.first())
            else setBarcodeFormats(barcodeFormats.first(), *barcodeFormats.toIntArray())
        }
    }.build()

    private val scanner = BarcodeScanning.getClient(options)

    /**
     * Analyzes an image to produce a result.
     *
     *
     * The caller is responsible for ensuring this analysis method can be executed quickly
     * enough to prevent stalls in the image acquisition pipeline. Otherwise, newly available
     * images will not be acquired and analyzed.
     *
     *
     * The image passed to this method can only be accessed from within this method. It is
     * closed immediately on return. Any calls to [ImageProxy.getPlanes] or
     * [PlaneProxy.getBuffer]
     * will be invalid after this method returns.
     *
     * @param imageProxy image being analyzed. The image and crop rect will be unchanged while
     * [analyze] is running. They will be closed immediately when [analyze] returns.
     */
    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // Pass image to the scanner
        val image = imageProxy.image

        // Only frames that carry an image are scanned
        if (image != null) {
            // Passing the rotation lets detection work on the upright image rather than the sensor
            // orientation.
            val inputImage = InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)
            // The callback fires only on success, and a failed scan reports nothing. Size is the
            // frame's unrotated width and height.
            val result = scanner.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    callback(barcodes, Size(imageProxy.width, imageProxy.height))
                }

            // To ensure to close imageProxy after task completion
            result.addOnCompleteListener { imageProxy.close() }
        }
    }
}
