/*
 * Runs ML Kit QR-only detection on CameraX frames. analyze wraps each frame as an InputImage with
 * the frame's rotation and starts a detection task. The task's results go to a QrResultHandler,
 * which reads and clears the same startScanQR Compose state, so results reach onQRCodesDetected
 * only while a scan is requested. Failures are logged, and the frame is closed once the task
 * completes.
 */
package com.renrevik.mapfirst.ui

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import kotlin.jvm.internal.Ref

class QrAnalyzer(
    private val startScanQR: Ref.ObjectRef<MutableState<Boolean>>,
    private val onQRCodesDetected: (List<Barcode>) -> Unit
) : ImageAnalysis.Analyzer {
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_QR_CODE
        )
        .build()
    private val scanner = BarcodeScanning.getClient(options)
    override fun analyze(imageProxy: ImageProxy) {
        // A frame with no media image is skipped, and no detection task starts for it.
        val mediaImage = imageProxy.image ?: return
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener(
                QrResultHandler(
                    startScanQR,
                    onQRCodesDetected
                )
            )
            .addOnFailureListener { e ->
                Log.e("BarcodeAnalyzer", "Barcode scanning failed", e)
            }
            .addOnCompleteListener {
                // The frame is closed only after detection finishes, whether it succeeded or
                // failed.
                imageProxy.close()
            }
    }
}

// The analyzer of the Scan tab's QR button.
fun qrAnalyzer(startScanQR: MutableState<Boolean>, onQRCodesDetected: (List<Barcode>) -> Unit) =
    QrAnalyzer(Ref.ObjectRef<MutableState<Boolean>>().apply { element = startScanQR }, onQRCodesDetected)
