/*
 * Content-type provider for the address list.
 */
package com.renrevik.mapfirst.ui

import com.renrevik.mapfirst.data.local.MarkerInfo

private class AddressListContentType(
    private val items: List<MarkerInfo>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
