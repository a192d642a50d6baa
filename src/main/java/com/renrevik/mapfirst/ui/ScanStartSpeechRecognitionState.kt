/*
 * Each call returns a new Compose Boolean state that starts false and is not shared with other
 * calls.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ScanStartSpeechRecognitionState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
