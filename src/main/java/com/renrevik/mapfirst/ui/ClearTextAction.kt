/*
 * Action that empties the recognised-text state.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState

private class ClearTextAction(
    private val textFromImage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        textFromImage.value = ""
    }
}
