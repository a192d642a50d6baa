// Stand-in for Firebase ML Vision's text recognition, which is not served: the recognized text
// is the frame's own text, and its blocks are the parts between blank lines.
package com.google.firebase.ml.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage

class FirebaseVisionTextRecognizer {
    /**
     * The task is already complete when returned, while the real recognizer completes later.
     */
    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> =
        Tasks.forResult(FirebaseVisionText(image.text))
}

class FirebaseVisionText(val text: String) {
    val textBlocks: List<TextBlock> =
        text.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }.map { TextBlock(it.trim()) }

    class TextBlock(val text: String)
}
