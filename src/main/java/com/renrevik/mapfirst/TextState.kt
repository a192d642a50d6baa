/*
 * Invoking this object yields a brand-new mutable string state initialised to empty.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object TextState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
