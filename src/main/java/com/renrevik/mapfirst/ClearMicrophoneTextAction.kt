package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState

private class ClearMicrophoneTextAction(
    private val textFromImage: MutableState<String>,
    private val textState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Both text states are emptied in one call, whichever was set.
        textFromImage.value = "" // Clear text recognized from image
        textState.value = "" // Clear speech-to-text field
    }
}
