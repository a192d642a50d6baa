/*
 * Centres the map on the device: the wrapper runs the action in the caller's scope, which gets the
 * last known location, stores it as a LatLng and places the camera there at zoom 12.
 */
package com.renrevik.mapfirst

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

import kotlinx.coroutines.CoroutineScope

private class MoveCameraToDeviceLocation(
    private val context: Context,
    private val currentLocation: MutableState<LatLng?>,
    private val cameraPositionState: CameraPositionState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val location = getLastKnownLocation(context)
        // A null location leaves both the stored LatLng and the camera unchanged.
        if (location != null) {
            currentLocation.value = LatLng(location.latitude, location.longitude)
            // The !! reads the value assigned on the line above.
            cameraPositionState.position = CameraPosition.fromLatLngZoom(currentLocation.value!!, 12f)
        } }
}

// Called by MyMapWithDeviceLocation once location permission is granted.
suspend fun CoroutineScope.fetchDeviceLocation(
    context: Context,
    currentLocation: MutableState<LatLng?>,
    cameraPositionState: CameraPositionState
) = MoveCameraToDeviceLocation(context, currentLocation, cameraPositionState)(this)
