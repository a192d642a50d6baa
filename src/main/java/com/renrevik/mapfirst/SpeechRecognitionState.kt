/*
 * Supplies a fresh Compose Boolean state starting at false on each invocation.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SpeechRecognitionState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
