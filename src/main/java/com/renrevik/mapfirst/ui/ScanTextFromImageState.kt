/*
 * Each call returns a new Compose string state that starts empty and is not shared with other
 * calls.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ScanTextFromImageState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
