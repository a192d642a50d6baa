/*
 * Rebuilds a snapshot state list of LatLng from saved latitude and longitude pairs, so a Compose
 * saver can restore map points from plain doubles. As a Function1 object it can be passed wherever
 * a restore lambda is expected.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.maps.model.LatLng

object LatLngListRestorer :
    Function1<List<Pair<Double, Double>>, SnapshotStateList<LatLng>> {
    /**
     * Pairs map to latitude, then longitude, keeping their order. LatLng clamps latitude to [-90,
     * 90]. Empty input gives an empty list.
     */
    override fun invoke(list: List<Pair<Double, Double>>): SnapshotStateList<LatLng> {
        return mutableStateListOf<LatLng>().also { result ->
            list.forEach {
                result.add(LatLng(it.first, it.second))
            }
        }
    }
}
