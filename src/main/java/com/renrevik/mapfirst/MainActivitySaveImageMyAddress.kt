/*
 * Stores a MarkerInfo callback and can itself be passed anywhere a MarkerInfo function is
 * expected.
 */
package com.renrevik.mapfirst

import com.renrevik.mapfirst.data.local.MarkerInfo

class MainActivitySaveImageMyAddress(private val addAddress: (MarkerInfo) -> Unit) :
    Function1<MarkerInfo, Unit> {
    override fun invoke(markerInfo: MarkerInfo) {
    }
}
