/*
 * Each call builds a new Compose string state whose initial text is empty.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object TextFromImageState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
