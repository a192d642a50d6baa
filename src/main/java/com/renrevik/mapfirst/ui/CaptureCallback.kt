/*
 * Bridges CameraX in-memory capture to a plain callback. A successful capture is passed to
 * onCapture with 0 as the second argument. A failed capture only prints its stack trace and never
 * reaches onCapture.
 */
package com.renrevik.mapfirst.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

class CaptureCallback(private val onCapture: (ImageProxy, Int) -> Unit) :
    ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        onCapture(image, 0)
    }

    override fun onError(exception: ImageCaptureException) {
        exception.printStackTrace()
    }
}

// What the Scan tab's capture button hands to ImageCapture.takePicture.
fun imageCapturedCallback(onCapture: (ImageProxy, Int) -> Unit) = CaptureCallback(onCapture)
