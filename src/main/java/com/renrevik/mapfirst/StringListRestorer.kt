/*
 * Restores strings saved by StringListSaver into a fresh SnapshotStateList, so Compose observes
 * later edits to the restored list.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

object StringListRestorer : Function1<List<String>, SnapshotStateList<String>> {
    override fun invoke(list: List<String>): SnapshotStateList<String> {
        // Builds a new observable list with the saved strings in their order. Empty input gives an
        // empty list.
        return mutableStateListOf<String>().also { it ->
            it.addAll(list)
        }
    }
}
