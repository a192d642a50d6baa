/*
 * Action that raises the clear flag by setting isClear to true.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.runtime.MutableState

private class SetClearFlagAction(
    private val isClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isClear.value = true
    }
}
