package com.renrevik.mapfirst

import android.location.Location
import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

// Draws the map with a marker per address, measures distances from the current location,
// and shows an alert dialog for the tapped marker.
@Composable
fun MyMap(
    addressList: SnapshotStateList<LatLng>,
    titleList: SnapshotStateList<String>,
    cameraPositionState: CameraPositionState,
    refreshMap: Unit,
    isRouteAddress: Boolean = false,
    updateDistance: (Int, Double, Double) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // These are plain locals rather than remembered state, so they start over on every
    // recomposition, and assigning them never triggers one.
    var theDistance = 0f
    var distanceList = mutableListOf<Float>()
    val context = LocalContext.current
    // Location.distanceBetween writes the distance in meters to element 0. One element is enough
    // because the bearings are not read.
    val distanceResult = FloatArray(1)
    var location: Location? = null
    var showDialog by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf("") }
    var isRoute = false
    var sortedDistanceList: List<Float> = emptyList()
    var latitudeList = ArrayList<Double>()
    var longitudeList = ArrayList<Double>()

    // Show map with marker
    GoogleMap(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 70.dp),
        cameraPositionState = cameraPositionState
    ) {
        RequestLocationPermission(
            onPermissionGranted = {
                coroutineScope.launchLocation(context) { it ->
                    location = it
                }

            })

        distanceList.clear()

        // A distance is added only when a location is known. The non-route markers read
        // distanceList[index], so they need exactly one entry per address, in the same order.
        addressList.forEachIndexed { index, latLong ->
            if (location != null) {
                //calculate the distance between current location and the marker
                Location.distanceBetween(
                    location!!.latitude,
                    location!!.longitude,
                    latLong.latitude,
                    latLong.longitude,
                    distanceResult
                )

                // Only non-negative results are kept.
                if (distanceResult[0] >= 0f) {
                    theDistance = distanceResult[0]
                    distanceList.add(theDistance)
                    Log.d(
                        "aaa",
                        "MyMap: distance = $theDistance"
                    )
                    Log.d(
                        "aaa",
                        "MyMap: distanceList.size = ${distanceList.size}"
                    )
                    // myDistanceList is not declared in this function, so it is never cleared here
                    // and keeps growing across recompositions, unlike the local distanceList.
                    myDistanceList.add(theDistance)
                    Log.d("aaa", "MyMap: myDistanceList.size = ${myDistanceList.size}")
                }

            }
        }

        Log.d("aaa", "MyMap: aaa distanceList.size = ${distanceList.size}")

        if (isRouteAddress) {
            Log.d("aaa", "MyMap: aaaa myDistanceList.size = ${myDistanceList.size}")
            if (myDistanceList.size > 0) {

                // From here distanceList and myDistanceList are the same list object, so
                // routeAddress gets the accumulated distances, and a change through either name
                // shows in both.
                distanceList = myDistanceList

                Log.d("aaa", "MyMap: aaaa distanceList.size = ${distanceList.size}")

                // isRoute is always false here because it is reset each pass, so routeAddress
                // always receives true.
                isRoute = !isRoute
                Log.d("aaa", "MyMap: start route distance")
                routeAddress(
                    isRoute,
                    distanceList,
                    sortedDistanceList,
                    latitudeList,
                    longitudeList,
                    addressList,
                    titleList,
                    updateDistance
                )

                Log.d("aaa", "MyMap: end route distance")


            }
        }


        addressList.forEachIndexed { index, latLong ->
            // show the icon on the marker with a number if isRouteAddress is true
            if (isRouteAddress) {
                // Drawables are one-based, so index 0 uses "icon1" and index 1 uses "icon2".
                val iconfilename = "icon${index + 1}"
                Log.d("aaa", "MyMap: iconfilename = ${iconfilename}")

                Log.d(
                    "aaa",
                    "MyMap: sortedDistanceList = ${sortedDistanceList}"
                )

                // converted the iconfile name to resource id
                val icon = BitmapDescriptorFactory.fromResource(
                    context.resources.getIdentifier(iconfilename, "drawable", context.packageName)
                )

                Marker(
                    state = MarkerState(position = latLong),
                    title = titleList[index],
                    snippet = "Distance: ${sortedDistanceList[index].toInt()} meters",
                    icon = icon,
                    onClick = { marker ->
                        address = marker.title ?: ""
                        showDialog = true
                        true // Consume the click event
                    },
                )

            } else {
                // Display the markers without icons if isRouteAddress is false
                Marker(
                    state = MarkerState(position = latLong),
                    title = titleList[index],
                    snippet = "Distance: ${distanceList[index].toInt()} meters",
                    onClick = { marker ->
                        address = marker.title ?: ""
                        showDialog = true
                        true // Consume the click event
                    },
                )

            }


            if (showDialog) {
                // This captures the title of the tapped marker, which the onClick handlers stored
                // in address.
                val addressToEdit = address
                MyAlertDialog(addressToEdit, { showDialog = true }, {
                    showDialog = false
                    refreshMap
                }, { showDialog = false })
            }

        }
    }
}
