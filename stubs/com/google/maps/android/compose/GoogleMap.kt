// Stand-in for the Google Maps renderer of maps-compose, which needs Google Play services: no
// tiles. GoogleMap lays out its content in a column; each Marker is one tappable row with its
// icon, title and snippet; the camera state keeps the position it is given or moved to.
package com.google.maps.android.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)) {
    var position by mutableStateOf(position)

    fun move(update: CameraUpdate) {
        position = CameraPosition(update.target, position.zoom)
    }
}

/**
 * This uses plain remember where maps-compose uses rememberSaveable, so the position is lost on
 * recreation.
 */
@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    remember { CameraPositionState().apply(init) }

class MarkerState(val position: LatLng)

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    content: @Composable () -> Unit = {}
) {
    // cameraPositionState is never read, so nothing shown follows the camera.
    Column(modifier.verticalScroll(rememberScrollState())) {
        content()
    }
}

@Composable
fun Marker(
    state: MarkerState,
    title: String? = null,
    snippet: String? = null,
    icon: BitmapDescriptor? = null,
    onClick: (com.google.android.gms.maps.model.Marker) -> Boolean = { false }
) {
    // The result of onClick is ignored here, while in maps-compose false lets the default info
    // window and camera move happen.
    Row(
        modifier = Modifier
            .clickable { onClick(com.google.android.gms.maps.model.Marker(title)) }
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Image(
                painter = painterResource(icon.resourceId),
                contentDescription = LocalContext.current.resources.getResourceEntryName(icon.resourceId),
                modifier = Modifier.size(24.dp)
            )
        }
        Column(Modifier.padding(start = 8.dp)) {
            Text(title.orEmpty())
            Text(snippet.orEmpty())
        }
    }
}
