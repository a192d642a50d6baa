/*
 * On a marker tap, shows the dialog and copies the marker's title into the address state; a
 * missing title is stored as "null".
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.Marker

private class MarkerDialogOpenerB(
    private val showDialog: MutableState<Boolean>,
    private val address: MutableState<String>
) : Function1<Marker, Unit> {
    override fun invoke(it: Marker) {
        showDialog.value = true
        address.value = it.title.toString()
    }
}
