/*
 * Delete button for the confirm dialog: it removes the address at itemIndex, closes the dialog,
 * then navigates up.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renrevik.mapfirst.AddressViewModel

private class ConfirmDeleteButton(
    private val addressViewModel: AddressViewModel,
    private val navigateUp: () -> Unit,
    private val showDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                addressViewModel.deleteAddress(itemIndex)
                showDialog.value = false
                navigateUp()
            },
            content = { Text("Delete") },
        )
    }
}
