/*
 * Takes a MarkerInfo and discards it, leaving every state unchanged.
 */
package com.renrevik.mapfirst

import com.renrevik.mapfirst.data.local.MarkerInfo

private object SpeechAddressHandler : Function1<MarkerInfo, Unit> {
    override fun invoke(markInfo: MarkerInfo) {
        // Intentionally does nothing
    }
}
