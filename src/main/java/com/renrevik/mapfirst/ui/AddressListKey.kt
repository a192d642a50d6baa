/*
 * Adapts a key function taking an index and item into an index-only key provider.
 */
package com.renrevik.mapfirst.ui

import com.renrevik.mapfirst.data.local.MarkerInfo

private class AddressListKey(
    private val key: (Int, MarkerInfo) -> Any,
    private val items: List<MarkerInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
