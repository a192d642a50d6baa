package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState

/**
 * Resets both the recognized text and the edited text to empty.
 */
class ClearText(
    private val textFromImage: MutableState<String>,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        textFromImage.value = ""
        text.value = ""
    }
}

// The X icon of the Scan tab's address field.
fun textCleared(textFromImage: MutableState<String>, text: MutableState<String>) = ClearText(textFromImage, text)()
