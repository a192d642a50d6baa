/*
 * Action that hides a dialog by setting showDialog to false.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState

private class DismissDialogAction(
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
