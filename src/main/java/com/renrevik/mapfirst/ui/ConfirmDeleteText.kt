/*
 * Dialog body text: it fills the delete_confirm string with the address at itemIndex in bodyLarge
 * style.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renrevik.mapfirst.AddressViewModel
import com.renrevik.mapfirst.R

private class ConfirmDeleteText(
    private val addressViewModel: AddressViewModel,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(
                R.string.delete_confirm,
                addressViewModel.showAddress(itemIndex).orEmpty(),
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
