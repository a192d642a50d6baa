// Stand-in for the geocoding service behind android.location.Geocoder, which this host lacks: a
// Robolectric shadow (registered in robolectric.properties) that answers getFromLocationName
// from the places a run registers, matching the asked name; an unknown name gives no result.
package com.renrevik.mapfirst.geocoding

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Geocoder::class)
class PlacesGeocoderShadow {
    /**
     * Only an exact, case-insensitive match of the trimmed name is found, while a real geocoder
     * also resolves partial names.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        places.filter { it.getAddressLine(0).equals(locationName.trim(), ignoreCase = true) }.take(maxResults)

    companion object {
        private val places = mutableListOf<Address>()

        @JvmStatic
        fun register(name: String, latitude: Double, longitude: Double) {
            places += Address(Locale.ENGLISH).apply {
                setAddressLine(0, name)
                this.latitude = latitude
                this.longitude = longitude
            }
        }

        @Resetter
        @JvmStatic
        fun reset() = places.clear()
    }
}
