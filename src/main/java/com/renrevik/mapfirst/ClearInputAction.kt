/*
 * Resets a text field's state to a default TextFieldValue, which empties its text and puts the
 * cursor at the start.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class ClearInputAction(
    private val inputvalue: MutableState<TextFieldValue>
) : Function0<Unit> {
    override fun invoke() {
        inputvalue.value = TextFieldValue()
    }
}

// The address field's X icon in MyMapWithDeviceLocation.
fun clearInput(inputvalue: MutableState<TextFieldValue>) = ClearInputAction(inputvalue)()
