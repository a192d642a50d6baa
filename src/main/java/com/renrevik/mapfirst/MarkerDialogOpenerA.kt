/*
 * Opens the dialog for a tapped marker and stores its title as the address; a null title becomes
 * the text "null".
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.Marker

private class MarkerDialogOpenerA(
    private val showDialog: MutableState<Boolean>,
    private val address: MutableState<String>
) : Function1<Marker, Unit> {
    override fun invoke(it: Marker) {
        showDialog.value = true
        address.value = it.title.toString()
    }
}
