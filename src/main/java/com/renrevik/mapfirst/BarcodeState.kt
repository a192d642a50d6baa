/*
 * Every call returns a fresh Compose string state with empty text, unshared with earlier calls.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object BarcodeState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
