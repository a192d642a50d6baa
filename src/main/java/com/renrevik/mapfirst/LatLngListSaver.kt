/*
 * Turns each LatLng of a snapshot list into a (latitude, longitude) pair, in order, so
 * LatLng(59.9, 10.7) becomes (59.9, 10.7).
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.android.gms.maps.model.LatLng

private object LatLngListSaver : Function2<SaverScope, SnapshotStateList<LatLng>, List<Pair<Double, Double>>> {
    override fun invoke(
        scope: SaverScope,
        list: SnapshotStateList<LatLng>
    ): List<Pair<Double, Double>> {
        return list.map { it.latitude to it.longitude }
    }
}
