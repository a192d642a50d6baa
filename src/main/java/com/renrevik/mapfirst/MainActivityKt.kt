package com.renrevik.mapfirst

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.rememberCameraPositionState
import com.renrevik.mapfirst.data.local.MarkerInfo
import kotlinx.coroutines.launch

/**私有变量只能在本Activity内部使用.*/
var deliveredCount = 0
private var leftCount = 0
private var myLatitude = 0.0
private var myLongitude = 0.0
private var saveFileError = ""
private var savefile = false

@Composable
fun MyMapWithDeviceLocation(context: Context, modifier: Modifier = Modifier,
                            addressViewModel: AddressViewModel
) {
    var refreshMapSignal = remember { mutableStateOf(0) } // user to force refresh map
    val inputText = remember { mutableStateOf(TextFieldValue()) }
    val addMarker = remember { mutableStateOf(false) }
    var isRouteAddress = remember { mutableStateOf(false) } //false - just show address , true - show route
    // Built from the file-level coordinates at first composition and replaced on each successful
    // Add, so it always holds the last added point.
    var myAddress = remember { LatLng(myLatitude, myLongitude) }
    // Snapshot of deliveredCount taken once; later changes to deliveredCount do not update this
    // state.
    var delivered = remember { mutableStateOf(deliveredCount) }
    var count = remember { mutableStateOf(0) }
    var addressList = remember {mutableStateListOf<LatLng>()}
    var markerStateList = remember {mutableStateListOf<LatLng>()}
    val addressTitle = remember {mutableStateListOf<String>()}
    // Start position and zoom used until fetchDeviceLocation moves the camera once location
    // permission is granted.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(
            LatLng(33.80163, 151.17807), 12f
        )
    }
    var currentLocation = remember { mutableStateOf<LatLng?>(null) }
    val coroutineScope = rememberCoroutineScope()
    var markers = remember { mutableStateListOf<MarkerInfo>() }  // for save data
    // Plain local, not state: it resets to false on every recomposition and only carries the
    // lookup result within one click.
    var mylatlng = false
    Log.d("aaa", "Column: aaaaa " + addMarker)
    // The location fetch runs only from the permission-granted callback, on this composable's
    // scope, so it is cancelled if the composable leaves.
    RequestLocationPermission(
        onPermissionGranted = {
            coroutineScope.launch {
                fetchDeviceLocation(context, currentLocation, cameraPositionState)
            }
        }
    )

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,

    ) {
        Log.d("aaa", "Column: aaaaa "+ addressList.size)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,

            ) {
            TextField(
                value = inputText.value,
                onValueChange = { inputText.value = it},
                modifier = Modifier.padding(6.dp).weight(3f),
                placeholder = { Text(stringResource(R.string.enter_address)) },
                trailingIcon = {
                    if (inputText.value.text.isNotEmpty()) {
                        IconButton(
                            onClick = { clearInput(inputText) },
                            content = {Icon(Icons.Default.Close, contentDescription = "Clear")} )
                        }
                    },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = true, keyboardType = KeyboardType.Text),
                singleLine = true
                )
            Button(
                onClick = {
                    mylatlng = getLocationFromAddress(context, inputText.value.text)
                    if (mylatlng){
                        myAddress = LatLng(myLatitude, myLongitude)
                        // These appends keep addressList, markerStateList, addressTitle and
                        // markers index-aligned, so entry i in each describes the same address.
                        addressList.add(myAddress)
                        addMarker.value = true
                        markerStateList.add(myAddress)
                        addressTitle.add(inputText.value.text)
                        Log.d("aaa","Greeting: aaa " + myAddress)
                        Log.d("aaa","Greeting: aaa " + addressList.size)
                        var data = MarkerInfo(myLatitude, myLongitude, inputText.value.text)
                        markers.add(data)
                        // Launched so the click handler returns at once; the camera moves after
                        // the new marker is in the list.
                        coroutineScope.launch {
                            moveCameraToAddress(cameraPositionState, myAddress)
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                content = {Text(stringResource(R.string.add))},
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,

            ) {
            Button(
                onClick = {
                    isRouteAddress.value = false
                    loadData(context, addressList, addressTitle, markers)
                          },
                modifier = Modifier.weight(0.9f),
                content = {Text(stringResource(R.string.load), color = Color.Red)},
            )
            Button(
                onClick = {
                    isRouteAddress.value = false
                    savefile = saveMarkersToJsonFile(coroutineScope, context, markers)
                    if (savefile) {
                        Toast.makeText(
                            context,
                            "save file successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            "save file failed : " + saveFileError,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    savefile = false
                    saveFileError = ""
                },
                modifier = Modifier.weight(0.9f),
                content = {Text(stringResource(R.string.save), color = Color.Blue)},
            )
            Button(
                onClick = {
                    isRouteAddress.value = false
                    clearMarkers(addressList)
                },
                modifier = Modifier.weight(1f),
                content = {Text(stringResource(R.string.clear))},
            )
            Button(
                onClick = {
                    isRouteAddress.value = true
                    Log.d("aaa", "MyMapWithDeviceLocation: isRouteAddress.value = "+isRouteAddress+".value")
                },
                modifier = Modifier.weight(1f),
                content = {Text(stringResource(R.string.route))},
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,

            ) {
            
            // Computed during composition from a non-state counter, so it only refreshes when
            // something else, such as addressList, triggers recomposition. Nothing here stops it
            // going below zero, for example 2 addresses with 3 delivered gives -1.
            leftCount = addressList.size - deliveredCount
            Text(text = stringResource(R.string.total)+addressList.size,
                modifier = Modifier.weight(1f).padding(start = 30.dp) )

            Text(text = stringResource(R.string.delivered)+deliveredCount,
                modifier = Modifier.weight(1f) )
            Text(text = stringResource(R.string.left)+leftCount,
                modifier = Modifier.weight(1f) )
        }

        Log.d("aaa", "Greeting: aaaaa, addressList.value.size = "+ addressList.size )
        Log.d("aaa", "Greeting: aaaaa, cameraPositionState.position = "+ cameraPositionState.position )
        Log.d("aaa", "Greeting: aaaaa, markerState.size = "+ markerStateList.size )

            // Replaces entry i in place and keeps list order; i must be within 0 until
            // addressList.size or removeAt throws. Titles are not touched, so entry i keeps its
            // title.
            val addressChange =  { i: Int, latitude: Double, longitude: Double ->
                addressList.removeAt(i)
                addressList.add(i, LatLng(latitude, longitude))

            }
            // Refresh map to change to mylist
        refreshMap(refreshMapSignal) // trigger myMap  need refresh
            MyMap(addressList, addressTitle, cameraPositionState, Unit, isRouteAddress.value, addressChange)

    }// columns

}
