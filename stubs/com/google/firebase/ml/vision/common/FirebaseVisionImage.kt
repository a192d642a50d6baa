// Stand-in for Firebase ML Vision's image, which is not served: a frame's text is its first
// plane read as UTF-8.
package com.google.firebase.ml.vision.common

import android.media.Image

class FirebaseVisionImage private constructor(val text: String) {
    companion object {
        /**
         * rotation is ignored here, while the real image is turned by it.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotation: Int): FirebaseVisionImage {
            val buffer = image.planes[0].buffer.duplicate()
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            return FirebaseVisionImage(String(bytes, Charsets.UTF_8))
        }
    }
}
