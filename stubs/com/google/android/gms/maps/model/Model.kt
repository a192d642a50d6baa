// Stand-in for the model classes of Google Maps (play-services-maps), which need Google Play
// services: only the members that MapFirst calls. A marker icon is the drawable it names.
package com.google.android.gms.maps.model

/**
 * Unlike the real LatLng, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float) {
    companion object {
        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
    }
}

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

// The marker that a tap hands to Marker's onClick.
class Marker(val title: String?)
