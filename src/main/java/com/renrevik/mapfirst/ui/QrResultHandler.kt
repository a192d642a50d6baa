/*
 * Forwards ML Kit QR results to onQRCodesDetected only while the shared startScanQR state is true.
 * It then sets that state false, so later frames are dropped until the state is set true again.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.Barcode
import kotlin.jvm.internal.Ref

class QrResultHandler(
    private val startScanQR: Ref.ObjectRef<MutableState<Boolean>>,
    private val onQRCodesDetected: (List<Barcode>) -> Unit
) : (List<Barcode>) -> Unit, OnSuccessListener<List<Barcode>> {
    /**
     * ML Kit calls onSuccess, which forwards to invoke so both entry points behave the same.
     */
    override fun onSuccess(qrcodes: List<Barcode>) = invoke(qrcodes)

    override fun invoke(qrcodes: List<Barcode>) {
        // Deliver only the first result after a scan was requested
        if (startScanQR.element.value) {
            onQRCodesDetected(qrcodes)
            startScanQR.element.value = false
        }
    }
}
