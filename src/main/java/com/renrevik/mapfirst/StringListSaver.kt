/*
 * Save half of a Compose Saver for a list of strings. It returns the state list typed as a plain
 * List<String>, and StringListRestorer builds a new state list from it.
 */
package com.renrevik.mapfirst

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList

object StringListSaver : Function2<SaverScope, SnapshotStateList<String>, List<String>> {
    /**
     * The state list is already a List<String>, so it is saved as is, without copying.
     */
    override fun invoke(saverScope: SaverScope, list: SnapshotStateList<String>): List<String> {
        return list
    }
}
