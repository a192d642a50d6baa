/*
 * Each invocation creates a new, separate Compose string state that starts out empty.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object BarcodeFromImageState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
