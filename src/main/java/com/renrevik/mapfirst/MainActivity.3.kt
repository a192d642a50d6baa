package com.renrevik.mapfirst

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.maps.model.LatLng
import com.renrevik.mapfirst.data.local.MarkerInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private var saveFileError = ""

private fun refreshMap(counter: MutableState<Int>): Unit = run {
    // Only the change matters: readers of counter recompose when it moves.
    counter.value++
}

private fun clearMarkers(markerPositions: SnapshotStateList<LatLng>): Unit = run {
    markerPositions.clear()
}

// The write runs in a coroutine, so the returned value is the one set before it finishes.
private fun saveMarkersToJsonFile(
    scope: CoroutineScope,
    context: Context,
    markers: SnapshotStateList<MarkerInfo>
): Boolean {
    var result = true
    scope.launch {
        try {
            val dataDirectory = File(context.filesDir,"data")
            if (!dataDirectory.exists()) {
                dataDirectory.mkdirs()
            }
            // The copy gives encodeToString a plain list type to pick its serializer for.
            val markerList = mutableListOf<MarkerInfo>()
            markers.forEach {
                markerList.add(it)
            }
            Log.d("aaa", "onCreate: markerList = $markerList")
            val jsonString = Json.encodeToString(markerList)
            val file = File(dataDirectory, "markers.json")
            file.writeText(jsonString)
            result = true

        } catch (e: Exception) {
            saveFileError = e.localizedMessage
            result = false
        }
    }
    return result
}

private fun loadData(
    context: Context,
    markerPositions: SnapshotStateList<LatLng>,
    addresses: SnapshotStateList<String>,
    markers: SnapshotStateList<MarkerInfo>
) {
    // Same data/markers.json path that saveMarkersToJsonFile writes.
    val dataDirectory = File(context.filesDir, "data")
    if (!dataDirectory.exists())
        dataDirectory.mkdirs()
    val file = File(dataDirectory, "markers.json")
    val fileExists = file.exists()
    if (fileExists) {
        val fileData = file.readText()
        // Malformed JSON throws here, and nothing in this function catches it.
        val markerList = Json.decodeFromString<MutableList<MarkerInfo>>(fileData)
        Log.d("aaa", "Button clicked : markerList = $markerList")
        // Only markerPositions and addresses are emptied; markers keeps its earlier entries and
        // the loaded ones are appended after them.
        markerPositions.clear()
        addresses.clear()
        // Each position and address is added at the same index, so index i in both lists refers to
        // the same marker.
        markerList.forEach {
            markerPositions.add(LatLng(it.latitude, it.longitude))
            addresses.add(it.address)
            markers.add(it)
        }
    } else {
        Log.d("aaa", "Button clicked : File not found")
    }
}
