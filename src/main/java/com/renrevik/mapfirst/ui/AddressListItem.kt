/*
 * Item content for a lazy address list: it looks up the MarkerInfo at the given index and renders
 * it as an AddressCard with 8dp padding.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.renrevik.mapfirst.data.local.MarkerInfo

private class AddressListItem(
    private val items: List<MarkerInfo>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the list directly, so index must be within items, or this throws
        // IndexOutOfBoundsException.
        val info = items[index]
        // The card receives the index too, which its click handler stores as itemIndex.
        AddressCard(
            navController = navController,
            index = index,
            markerInfo = info,
            modifier = Modifier.padding(8.dp),
        )
    }
}
