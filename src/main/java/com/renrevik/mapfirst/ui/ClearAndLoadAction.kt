/*
 * Action that resets the clear flag and then calls loadData with the view model.
 */
package com.renrevik.mapfirst.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrevik.mapfirst.AddressViewModel

private class ClearAndLoadAction(
    private val isClear: MutableState<Boolean>,
    private val context: Context,
    private val addressViewModel: AddressViewModel,
) : () -> Unit {
    override fun invoke() {
        // The flag is lowered before loading starts.
        isClear.value = false
        context.loadData(addressViewModel)
    }
}
