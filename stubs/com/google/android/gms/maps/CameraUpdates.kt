// Stand-in for the camera updates of Google Maps (play-services-maps), which need Google Play
// services: only the members that MapFirst calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate(val target: LatLng)

object CameraUpdateFactory {
    /**
     * This works without MapsInitializer, unlike the real factory.
     */
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng)
}
