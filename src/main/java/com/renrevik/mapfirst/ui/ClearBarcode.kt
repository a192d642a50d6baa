/*
 * When invoked, sets both barcode text states to empty strings: the one filled from an image and
 * the one typed in.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState

class ClearBarcode(
    private val barcodeFromImage: MutableState<String>,
    private val barcode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        barcodeFromImage.value = ""
        barcode.value = ""
    }
}

// The X icon of the Scan tab's barcode field.
fun barcodeCleared(barcodeFromImage: MutableState<String>, barcode: MutableState<String>) =
    ClearBarcode(barcodeFromImage, barcode)()
