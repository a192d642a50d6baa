package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState

private class ClearMicrophoneBarcodeAction(
    private val barcodeFromImage: MutableState<String>,
    private val barcodeState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Both barcode states are emptied together, so neither keeps an older value.
        barcodeFromImage.value = "" // Clear barcode recognized from image
        barcodeState.value = "" // Clear barcode field
    }
}
