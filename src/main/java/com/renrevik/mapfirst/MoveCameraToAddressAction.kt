/*
 * Moves the map camera to a given coordinate: moveCameraToAddress boxes the LatLng in an ObjectRef
 * and invokes the action in its own scope, which reads the ref and suspends on the move.
 */
package com.renrevik.mapfirst

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

private class MoveCameraToAddressAction(
    private val cameraPositionState: CameraPositionState,
    private val newaddress: Ref.ObjectRef<LatLng>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val latLng = newaddress.element
        // newLatLng changes only the target, so the current zoom, tilt and bearing stay as they
        // were.
        val cameraUpdate = CameraUpdateFactory.newLatLng(latLng)
        cameraPositionState.move(cameraUpdate)
    }
}

// Called by MyMapWithDeviceLocation after Add, with the address's coordinates.
suspend fun CoroutineScope.moveCameraToAddress(cameraPositionState: CameraPositionState, newaddress: LatLng) =
    MoveCameraToAddressAction(cameraPositionState, Ref.ObjectRef<LatLng>().apply { element = newaddress })(this)
