/*
 * Confirms an edited address by geocoding the shared newAddress and, on success, replacing the
 * marker at itemIndex in the view model. The refs let the caller see the lookup result and
 * coordinates after the action returns.
 */
package com.renrevik.mapfirst.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.renrevik.mapfirst.AddressViewModel
import com.renrevik.mapfirst.data.local.MarkerInfo
import kotlin.jvm.internal.Ref

private class ConfirmAddressAction(
    private val thelatlng: Ref.BooleanRef,
    private val context: Context,
    private val theLatitude: Ref.DoubleRef,
    private val theLongitude: Ref.DoubleRef,
    private val addressViewModel: AddressViewModel,
) : () -> Unit {
    override fun invoke() {
        // An empty newAddress skips everything, including the lookup.
        if (newAddress != "") {
            Log.d("aaa", "ListAppBar: new address = $newAddress")
            thelatlng.element = getLocationFromAddress(
                theLatitude,
                theLongitude,
                context,
                newAddress,
            )
            // Latitude and longitude are only read after the lookup reports true.
            if (thelatlng.element) {
                Log.d("aaa", "ListAppBar: thelatlng = ${thelatlng.element}")
                val newMarker = MarkerInfo(
                    theLatitude.element,
                    theLongitude.element,
                    newAddress,
                )
                // Replaces the entry at the index chosen when its card was clicked.
                addressViewModel.updateAddress(itemIndex, newMarker)
                // Signals that the screen should refresh.
                isRefreshScreen = true
                Toast.makeText(
                    context,
                    "You clicked done button, itemIndex = $itemIndex",
                    Toast.LENGTH_SHORT,
                ).show()
                Log.d("aaa", "ListAppBar: new address = ${addressViewModel.showAddress(itemIndex)}")
            }
            // Cleared even when the lookup fails, so a failed address is discarded.
            newAddress = ""
        }
    }
}
