/*
 * A marker callback that accepts a MarkerInfo and does nothing with it.
 */
package com.renrevik.mapfirst.ui

import com.renrevik.mapfirst.data.local.MarkerInfo

class IgnoreMarkerInfo(private val addAddress: (MarkerInfo) -> Unit) : (MarkerInfo) -> Unit {
    override fun invoke(it: MarkerInfo) {
    }
}
