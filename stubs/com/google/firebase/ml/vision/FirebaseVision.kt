// Stand-in for Firebase ML Vision, which is not served: optical character recognition would
// outgrow all its callers, so the on-device text recognizer reads the frame's text as it is
// (see FirebaseVisionImage and FirebaseVisionText).
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

class FirebaseVision private constructor() {
    val onDeviceTextRecognizer = FirebaseVisionTextRecognizer()

    companion object {
        // Each call gives a new instance and needs no Firebase app.
        @JvmStatic
        fun getInstance() = FirebaseVision()
    }
}
