/*
 * A marker callback whose invoke does nothing with the MarkerInfo it receives.
 */
package com.renrevik.mapfirst.ui

import com.renrevik.mapfirst.data.local.MarkerInfo

class SaveMyAddress(private val addAddress: (MarkerInfo) -> Unit) : (MarkerInfo) -> Unit {
    override fun invoke(it: MarkerInfo) {
    }
}
