/*
 * Runs ML Kit barcode detection, set for all formats, on CameraX frames. analyze wraps each frame
 * as an InputImage with the frame's rotation and starts a detection task. The task's results go to
 * a ScanResultHandler that shares the startScan flag, so results reach onBarcodesDetected only
 * while a scan is requested. Failures are logged, and the frame is closed once the task completes.
 */
package com.renrevik.mapfirst.ui

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import kotlin.jvm.internal.Ref

class BarcodeAnalyzer(
    private val startScan: Ref.BooleanRef,
    private val onBarcodesDetected: (List<Barcode>) -> Unit
) : ImageAnalysis.Analyzer {
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_ALL_FORMATS
        )
        .build()
    private val scanner = BarcodeScanning.getClient(options)
    override fun analyze(imageProxy: ImageProxy) {
        // A frame with no media image is skipped, and no detection task starts for it.
        val mediaImage = imageProxy.image ?: return
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener(
                ScanResultHandler(
                    startScan,
                    onBarcodesDetected
                )
            )
            .addOnFailureListener { e ->
                Log.e("BarcodeAnalyzer", "Barcode scanning failed", e)
            }
            .addOnCompleteListener {
                // Closing in the complete listener frees the frame only after detection ends, on
                // success or failure.
                imageProxy.close()
            }
    }
}

// The analyzer of the Scan tab's barcode button, for the startScan flag the click has just set.
fun barcodeAnalyzer(startScan: Boolean, onBarcodesDetected: (List<Barcode>) -> Unit) =
    BarcodeAnalyzer(Ref.BooleanRef().apply { element = startScan }, onBarcodesDetected)
