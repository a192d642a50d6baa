/*
 * Serializable, mutable coordinates plus address; every property has a default, so decoded input
 * may omit any of them.
 */
package com.renrevik.mapfirst.data.local

import kotlinx.serialization.Serializable

@Serializable
data class MarkerInfo(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var address: String = ""
)
