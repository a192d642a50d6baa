/*
 * Cancel button for a dialog: clicking it sets showDialog to false, which hides the dialog.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CancelDialogButton(
    private val showDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(showDialog) { { showDialog.value = false } },
            content = { Text("Cancel") },
        )
    }
}
