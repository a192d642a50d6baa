/*
 * Hides the dialog by setting its shared visibility state to false.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState

private class DismissDialogAction(
    private val showDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showDialog.value = false
    }
}
