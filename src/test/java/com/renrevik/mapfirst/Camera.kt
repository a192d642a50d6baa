/*
 * Replaces camera and barcode pieces with Robolectric shadows and fakes, so the Scan tab can run
 * on a JVM. The two CameraX shadows record, in companion fields, the capture callback and the
 * analyzer that the app hands over. A test can then pass them a Frame whose image plane carries
 * text. ShadowBarcodeScanning answers every scan with the barcodes in found, which barcode()
 * builds, and each shadow's @Resetter clears its companion between tests.
 */
package com.renrevik.mapfirst

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * This host has no camera: these shadows keep what the Scan tab hands to CameraX, so that a test
 * can deliver frames to it.
 */
@Implements(ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    /**
     * Only the last callback is kept, and the executor is never used, so the test decides when the
     * callback runs and on which thread.
     */
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        capture = callback
    }

    companion object {
        var capture: ImageCapture.OnImageCapturedCallback? = null

        @Resetter @JvmStatic
        fun reset() {
            capture = null
        }
    }
}

@Implements(ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        // Assigned through the class name because the parameter has the same name as the companion
        // field.
        ShadowImageAnalysis.analyzer = analyzer
    }

    companion object {
        var analyzer: ImageAnalysis.Analyzer? = null

        @Resetter @JvmStatic
        fun reset() {
            analyzer = null
        }
    }
}

// ML Kit's barcode detector is native code for Android devices: a scanner that finds what a test sets.
@Implements(BarcodeScanning::class, isInAndroidSdk = false)
class ShadowBarcodeScanning {
    companion object {
        /**
         * Read on every process() call, so a test can change it between scans.
         */
        var found: List<Barcode> = emptyList()

        @Implementation @JvmStatic
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
            // Tasks.forResult gives a Task that is already complete. Listeners added without an
            // executor still run on the main looper, which frames() drains.
            override fun process(image: InputImage): Task<List<Barcode>> = Tasks.forResult(found)
            override fun close() {}
        }

        @Resetter @JvmStatic
        fun reset() {
            found = emptyList()
        }
    }
}

/** A barcode as ML Kit reports it, with this raw value. */
fun barcode(rawValue: String): Barcode {
    // The constructor's parameter type is loaded by name and implemented with a dynamic proxy, so
    // no detector result is needed.
    val source = Class.forName("com.google.mlkit.vision.barcode.internal.zzj")
    // Every method that returns String answers rawValue, every method that returns int answers 0,
    // and all other methods answer null.
    val values = Proxy.newProxyInstance(source.classLoader, arrayOf(source)) { _, method, _ ->
        if (method.returnType == String::class.java) rawValue else if (method.returnType == Int::class.javaPrimitiveType) 0 else null
    }
    return Barcode::class.java.getConstructor(source).newInstance(values)
}

/** A camera frame whose one plane holds this text. */
class Frame(text: String) : ImageProxy {
    /**
     * The text is encoded with the default charset and wrapped without copying.
     */
    private val bytes = ByteBuffer.wrap(text.toByteArray())
    private val media = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 640
        override fun getHeight() = 480
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf<Plane>(object : Plane() {
            // The row stride equals the byte count, so all of the text lies in one row, whatever
            // the reported 640 by 480 size.
            override fun getRowStride() = bytes.capacity()
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = bytes
        })
        override fun close() {}
    }

    override fun close() {}
    override fun getCropRect() = Rect(0, 0, 640, 480)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = 480
    override fun getWidth() = 640
    /**
     * The proxy's own plane list is empty; only the Image from getImage carries the bytes.
     */
    override fun getPlanes() = emptyArray<ImageProxy.PlaneProxy>()
    override fun getImage(): Image = media
    override fun getImageInfo() = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}
