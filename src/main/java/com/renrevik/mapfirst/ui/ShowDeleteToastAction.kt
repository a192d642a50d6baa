/*
 * Shows a toast with the current itemIndex and then opens the delete confirmation dialog.
 */
package com.renrevik.mapfirst.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private class ShowDeleteToastAction(
    private val context: Context,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "You clicked delete button, itemIndex = $itemIndex", Toast.LENGTH_SHORT).show()
        // The dialog's text and delete button act on this same itemIndex.
        showDialog.value = true
    }
}
