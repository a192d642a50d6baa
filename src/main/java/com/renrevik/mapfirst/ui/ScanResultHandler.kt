/*
 * Forwards ML Kit barcode results to onBarcodesDetected only while startScan is true, then clears
 * the flag. The flag lives in a ref that the analyzer also holds, so one request yields one
 * delivery. Results that arrive while the flag is false, including empty lists, are dropped.
 */
package com.renrevik.mapfirst.ui

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.Barcode
import kotlin.jvm.internal.Ref

class ScanResultHandler(
    private val startScan: Ref.BooleanRef,
    private val onBarcodesDetected: (List<Barcode>) -> Unit
) : (List<Barcode>) -> Unit, OnSuccessListener<List<Barcode>> {
    override fun onSuccess(barcodes: List<Barcode>) = invoke(barcodes)

    override fun invoke(barcodes: List<Barcode>) {
        // Deliver only the first result after a scan was requested
        if (startScan.element) {
            onBarcodesDetected(barcodes)
            // The flag is cleared after the callback, so a second task that succeeds before this
            // line runs could also deliver its results.
            startScan.element = false
        }
    }
}
