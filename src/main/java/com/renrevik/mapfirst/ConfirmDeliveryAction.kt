/*
 * Hides the dialog, adds one to the shared deliveredCount, and logs the updated count under the
 * debug tag.
 */
package com.renrevik.mapfirst

import android.util.Log

import androidx.compose.runtime.MutableState

class ConfirmDeliveryAction(
    private val showDialog: MutableState<Boolean>,
    private val refreshMap: Unit
) : Function0<Unit> {
    override fun invoke() {
        showDialog.value = false
        deliveredCount += 1
        Log.d("aaa", "Greeting: aaaaa, deliveredCount = $deliveredCount")
    }
}
