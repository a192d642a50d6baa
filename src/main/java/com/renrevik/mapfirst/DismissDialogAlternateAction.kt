/*
 * Closes the dialog when invoked by writing false to its visibility state.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState

private class DismissDialogAlternateAction(
    private val showDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showDialog.value = false
    }
}
