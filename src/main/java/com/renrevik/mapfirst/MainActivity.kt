/*
 * Runs a single-activity app for a list of delivery addresses, with top-level helpers that turn
 * raw text into addresses and draw them on a map. MainActivity builds one Scaffold, shows the
 * screen for the selected bottom-bar item and hands one AddressViewModel to the map, scan, speech
 * and list screens; it also owns the speech launcher, whose first transcription flows into the
 * Scan and Microphone screens. Text from typing, speech or camera text recognition is reduced by
 * getreceiveraddress or getaddress to a "street,suburb" string. getLocationFromAddress geocodes a
 * string into the shared myLatitude and myLongitude, which callers read right after it returns
 * true. MyMapWithDeviceLocation keeps parallel lists of positions, titles and MarkerInfo entries,
 * loads and saves them as markers.json under filesDir/data, and passes them to MyMap. MyMap
 * measures distances from the device and, in route mode, reorders the stops nearest-first through
 * routeAddress.
 */
package com.renrevik.mapfirst

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renrevik.mapfirst.ui.ListScreen
import com.renrevik.mapfirst.ui.Scan
import com.renrevik.mapfirst.ui.SettingScreen
import com.renrevik.mapfirst.ui.SpeechRecognitionScreen
import com.renrevik.mapfirst.ui.theme.MapFirstTheme
import java.util.Locale
import android.Manifest
import android.content.Context
import android.location.Geocoder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import java.io.IOException
import com.renrevik.mapfirst.data.local.MarkerInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import kotlin.jvm.internal.Ref
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import android.location.Address
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.res.stringResource
import com.google.android.gms.maps.model.CameraPosition
import com.google.maps.android.compose.rememberCameraPositionState

/**
 * Registers the speech launcher, looks up the activity-scoped AddressViewModel and sets a Compose
 * UI whose bottom bar picks which screen fills the Scaffold.
 */
class MainActivity : ComponentActivity() {

    private var mLastKnownLocation: Location? = null
    private var mLocationPermissionGranted = false
    /**
     * Compose state holding the first speech transcription; screens read its value during
     * composition, so a new result recomposes them. It starts empty and keeps its old text when
     * recognition fails.
     */
    val speechResult: MutableState<String> = mutableStateOf("")
    /**
     * Assigned in onCreate before any UI exists, and startSpeechRecognition only runs from that
     * UI, so it is always set by the time it is launched.
     */
    private lateinit var speechRecognizerLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Activity Result API requires registration before the activity is started, which is
        // why this runs at the top of onCreate, ahead of setContent.
        speechRecognizerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // EXTRA_RESULTS lists candidate transcriptions with the most likely first; only
                // that one is kept, and a missing list gives an empty string.
                speechResult.value = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.get(0) ?: ""
                Log.d("aaa", "onCreate: speechResult = $speechResult")
            } else {
                // Any result other than RESULT_OK with data, including the user backing out of the
                // recognizer, ends here and leaves speechResult unchanged.
                Toast.makeText(this, "Speech recognition failed", Toast.LENGTH_SHORT).show()
            }
        }

        // Kept by the activity's ViewModelProvider, so a rotation keeps the address list.
        val myViewModel = ViewModelProvider(this)[AddressViewModel::class.java]

        setContent {
            MapFirstTheme {
                // The app opens on the map tab; rememberSaveable keeps the chosen tab across
                // configuration changes such as rotation.
                val selectedMenuType = rememberSaveable {
                    mutableStateOf(MenuType.Map)
                }

                // The Scaffold's innerPadding is passed into each screen so its content is laid
                // out clear of the bottom bar.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        BottomNav(
                            selectedScreen = selectedMenuType.value,
                            onMenuTypeClicked = {
                                selectedMenuType.value = it
                            }
                        )
                    }

                ) { innerPadding ->
                    val context = LocalContext.current
                    // Only the selected screen is in composition, so plain remembered state inside
                    // a screen, such as the map's marker lists, is dropped when another tab is
                    // chosen; only the ViewModel and saved files outlive a tab switch.
                    when (selectedMenuType.value) {
                        MenuType.Map -> {
                            // The map screen takes the activity's context and the shared
                            // ViewModel; its markers live in its own remembered lists rather than
                            // in the ViewModel.
                            MyMapWithDeviceLocation(
                                context = context,
                                modifier = Modifier.padding(innerPadding),
                                addressViewModel = myViewModel
                            )
                        }

                        MenuType.Scan -> {
                            // Scan gets speechResult.value rather than the state object, so it
                            // recomposes each time a new transcription arrives.
                            Scan(
                                speechResult = speechResult.value,
                                modifier = Modifier.padding(innerPadding),
                                addressViewModel = myViewModel
                            )
                        }

                        MenuType.Microphone -> {
                            // startSpeechRecognition is passed in as a callback, so the screen can
                            // start recognition without holding the activity; the result returns
                            // through the launcher callback in onCreate.
                            SpeechRecognitionScreen(
                                speechResult = speechResult.value,
                                modifier = Modifier.padding(innerPadding),
                                addressViewModel = myViewModel,
                                onStartSpeechRecognition = { startSpeechRecognition() }
                            )
                        }

                        MenuType.List -> {
                            ListScreen(
                                modifier = Modifier.padding(innerPadding),
                                addressViewModel = myViewModel,
                            )
                        }

                        MenuType.Setting -> {
                            SettingScreen()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Builds the platform speech-recognition intent in free-form mode with the device locale and a
     * prompt, then starts it through the launcher registered in onCreate.
     */
    private fun startSpeechRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // toLanguageTag gives a BCP 47 tag such as "en-US", which is the form the recognizer's
            // language extra takes.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Hi please speak address")
        }
        speechRecognizerLauncher.launch(intent)
    }
}

private const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: Int = 1
/**
 * Shared with MyMap: it is emptied and refilled on every composition of the map content, one
 * distance in metres per marker, in the order of the address list.
 */
var myDistanceList: MutableList<Float> = mutableListOf()

/**
 * Log tag taken from the activity class's simple name, so it reads "MainActivity".
 */
private val TAG: String = MainActivity::class.java.simpleName

/**
 * Holds the text blocks of the last successful camera recognition in recognizer order; saveImage
 * replaces it and getreceiveraddress reads it when it looks for neighbouring blocks.
 */
val myblocktextlist = mutableListOf<String>()
/**
 * While false, getreceiveraddress saves the previous address through saveAddress before it parses
 * the new text.
 */
private var isSnapShot = false

private val tempaddresslist = mutableListOf<String>()








@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun RequestLocationPermission(onPermissionGranted: () -> Unit) {
    val permissionsState = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )

    val currentOnPermissionGranted by rememberUpdatedState(onPermissionGranted) // Capture the latest lambda

    LaunchedEffect(permissionsState.allPermissionsGranted) {
        if (permissionsState.allPermissionsGranted) {
            currentOnPermissionGranted() // Call the captured lambda
        } else {
            permissionsState.launchMultiplePermissionRequest()
        }
    }
}


/**
 * Street-type markers for getreceiveraddress, tried in array order; the first one found past the
 * start of the text wins, not the one that appears earliest in the text. Leading spaces keep short
 * forms such as " st" from matching in the middle of a word.
 */
private val myStringArray = arrayOf(" street", " road", " avenue", " plukavec cct",
    " cct", " ave", "\nave", " crescent", " cres", " hwy", " lane", " pde", " parade",
    " st marks rd", " st thomas st", " st pauls st", " station street", " st ", " st,",
    "st\n", " rd", " highway", " place", " pl", " blvd", " boulevard", " court",
    " way", " close", " circle", " circuit", " gdns", "drive", "the corso",
    " general holmes drive", "dr\n", " grove", " the esplanade", " west promenade",
    " east esplanade", " west esplanade", " north esplanade", " south esplanade",
    " terrace", " sallee glen", " barley glen", " blackbird glen", " miner glen",
    " wintercorn row", " cadda ridge dr", " kingsway", " etherden walk",
    " gearin alley", " the comenarra parkway", " ewos pde", " paradise")

/**
 * Single-digit strings; getreceiveraddress tests a character for being a digit by looking its
 * one-character string up with indexOf.
 */
private val mynumberarray = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
   private const val mynumberdigits = "0123456789"

/**
 * Recomputed during each composition of the map screen as the number of map addresses minus
 * deliveredCount.
 */
var leftCount: Int = 0
/**
 * Plain global, not Compose state, so changing it does not by itself make the map screen
 * recompose; the counts row shows it on the next recomposition.
 */
var deliveredCount: Int = 0
/**
 * Checked by saveAddress and saveQRAddress: while true, the next call with a non-empty address is
 * skipped and the flag is cleared.
 */
var justSaved: Boolean = false
/**
 * Holds the outcome of the last Save long enough to choose the toast, then the Save button resets
 * it to false.
 */
var savefile: Boolean = false


var justSpeechSaved: Boolean = false
var speechSaveFile: Boolean = false

/**
 * Receives the exception message of a failed JSON save for the failure toast; the Save button
 * clears it afterwards.
 */
var saveFileError: String = ""

var qrJustSaved: Boolean = false
var qrSaveFile: Boolean = false

/**
 * Suspends until the fused provider's cached last location arrives. Null means there is no cached
 * fix or the task failed, for example without location permission, since every exception is turned
 * into null.
 */
suspend fun getLastKnownLocation(context: Context): Location? {
    val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    return try {
        fusedLocationClient.lastLocation.await()
    } catch (e: Exception) {
        null
    }
}


/**
 * Reverse-geocodes one coordinate pair and returns the first address line of the best match; an
 * empty or null result, or a null line, gives "Unknown Address", while an IOException from the
 * geocoder is passed on to the caller.
 */
@Throws(IOException::class)
fun getAddressFromLatLng(context: Context, latLng: LatLng): String {
    val geocoder = Geocoder(context, Locale.getDefault())
    // This overload blocks until the geocoder answers and returns at most the one result asked
    // for.
    val addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
    return if (!addresses.isNullOrEmpty()) {
        addresses[0].getAddressLine(0) ?: "Unknown Address"
    } else "Unknown Address"
}





// Custom Saver for SnapshotStateList<LatLng>
fun latLngListSaver(): Saver<SnapshotStateList<LatLng>, List<Pair<Double, Double>>> {
    // Saves each LatLng as a (latitude, longitude) pair and rebuilds LatLng values on restore,
    // keeping order; the restored list is a new snapshot list, not the object that was saved.
    return Saver(
        save = { stateList ->
            val data = stateList.map { latLng ->
                latLng.latitude to latLng.longitude
            }
            data
        },
        restore = { data ->
            val restoredList = data.map { pair ->
                LatLng(pair.first, pair.second)
            }
            restoredList.toMutableStateList()
        }
    )
}

// Custom Saver for SnapshotStateList<String>
fun stringListSaver(): Saver<SnapshotStateList<String>, List<String>> {
    // Saves a plain copy of the strings and restores them into a new snapshot list in the same
    // order.
    return Saver(
        save = { stateList ->
            stateList.toList()
        },
        restore = { data ->
            data.toMutableStateList()
        }
    )
}
/**
 * Seeds the shared myLatitude and myLongitude, waits, then reports whether both are real numbers.
 * Any assignment to them during the wait, such as a successful getLocationFromAddress, decides the
 * answer. With iTimeoutSeconds = 3 the wait is 3000 ms; with 0 the check runs after an immediate
 * delay.
 */
suspend fun waitForCoordinates(
    boolnotToastForEachCheck: Boolean,
    firstLat: Double,
    firstLong: Double,
    iTimeoutSeconds: Int,
    context: Context
): Boolean {

// Initialize latest values
    myLatitude = firstLat
    myLongitude = firstLong

    // Delay execution for the specified timeout duration
    delay(iTimeoutSeconds * 1000L)

    // Check if coordinates are valid (not NaN)
    val coordinatesReceived = !(myLatitude.toString() == "NaN" || myLongitude.toString() == "NaN")

    // The toast is shown only when coordinates are missing and the caller asked for it through
    // boolnotToastForEachCheck.
    if (!coordinatesReceived && boolnotToastForEachCheck) {
        Toast.makeText(context, "No GPS coordinates, Please try again!", Toast.LENGTH_SHORT).show()
    }

    return coordinatesReceived
}

/**
 * Bumps the counter by one; composables that read counter.value recompose after the change.
 */
private fun refreshMap(counter: MutableState<Int>): Unit = run {
    counter.value++
}

/**
 * Empties the three parallel lists together so their indexes stay aligned; markers.json is not
 * touched, so Load brings the last saved entries back.
 */
private fun clearMarkers(
    markerPositions: SnapshotStateList<LatLng>,
    addresses: SnapshotStateList<String>,
    markers: SnapshotStateList<MarkerInfo>
): Unit = run {
    markerPositions.clear()
    addresses.clear()
    markers.clear()
}

// The write starts at once and runs to its end before the result is returned.
private fun saveMarkersToJsonFile(
    scope: CoroutineScope,
    context: Context,
    markers: SnapshotStateList<MarkerInfo>
): Boolean {
    var result = true
    // CoroutineStart.UNDISPATCHED runs the body on the calling thread until its first suspension
    // point; the body has none, so every assignment to result has happened before the function
    // returns it.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            // Files live in a data folder under the app's private filesDir; mkdirs creates it on
            // the first save.
            val dataDirectory = File(context.filesDir,"data")
            if (!dataDirectory.exists()) {
                dataDirectory.mkdirs()
            }
            // Copies the snapshot list into a plain list so kotlinx.serialization encodes an
            // ordinary JSON array of MarkerInfo objects; an empty list encodes as [].
            val markerList = mutableListOf<MarkerInfo>()
            markers.forEach {
                markerList.add(it)
            }
            Log.d("aaa", "onCreate: markerList = $markerList")
            val jsonString = Json.encodeToString(markerList)
            val file = File(dataDirectory, "markers.json")
            // writeText replaces the whole file with UTF-8 text, so the file always holds exactly
            // the list at the moment of saving.
            file.writeText(jsonString)
            result = true

        } catch (e: Exception) {
            // Any failure in creating the folder, encoding or writing ends here; the message is
            // kept for the caller's toast and false is returned.
            saveFileError = e.localizedMessage ?: e.toString()
            result = false
        }
    }
    return result
}

/**
 * Reads markers.json and replaces the contents of all three lists with the decoded entries, in
 * file order, one position, one title and one MarkerInfo each. A missing file leaves the lists as
 * they were. A file that does not decode makes decodeFromString throw before anything is cleared,
 * and the exception reaches the caller.
 */
private fun loadData(
    context: Context,
    markerPositions: SnapshotStateList<LatLng>,
    addresses: SnapshotStateList<String>,
    markers: SnapshotStateList<MarkerInfo>
) {
    val dataDirectory = File(context.filesDir, "data")
    if (!dataDirectory.exists())
        dataDirectory.mkdirs()
    val file = File(dataDirectory, "markers.json")
    val fileExists = file.exists()
    if (fileExists) {
        val fileData = file.readText()
        val markerList = Json.decodeFromString<MutableList<MarkerInfo>>(fileData)
        Log.d("aaa", "Button clicked : markerList = $markerList")
        // All three lists are emptied, so they hold just the loaded entries.
        markerPositions.clear()
        addresses.clear()
        markers.clear()
        markerList.forEach {
            markerPositions.add(LatLng(it.latitude, it.longitude))
            addresses.add(it.address)
            markers.add(it)
        }
    } else {
        Log.d("aaa", "Button clicked : File not found")
    }
}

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
    // Scope bound to this composable; the location request launched in it is cancelled when the
    // map leaves composition.
    val coroutineScope = rememberCoroutineScope()
    var theDistance = 0f
    // Rebuilt on every composition; its entries line up with addressList only when every marker
    // received a distance, which needs a known device location.
    var distanceList = mutableListOf<Float>()
    val context = LocalContext.current
    // distanceBetween writes the distance in metres into element 0; a one-element array is enough
    // because bearings are not needed.
    val distanceResult = FloatArray(1)
    // Remembered state: the location arrives after the permission grant, and the distances and
    // the route of later compositions need it.
    var location by remember { mutableStateOf<Location?>(null) }
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    var address by remember { mutableStateOf("") }
    // Local and reset to false on each composition, so the toggle below always makes it true
    // before routeAddress runs.
    var isRoute = false
    var sortedDistanceList: List<Float> = emptyList()
    // Empty scratch lists that myMapRouteAddress fills with the route's coordinates while it
    // sorts.
    var latitudeList = ArrayList<Double>()
    var longitudeList = ArrayList<Double>()

    // Show map with marker
    GoogleMap(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 70.dp),
        cameraPositionState = cameraPositionState
    ) {
        // Runs inside the map content; once both location permissions are granted, whatever
        // Location the launchLocation callback receives is stored in the remembered state, and
        // that write recomposes this map so the distances get computed.
        RequestLocationPermission(
            onPermissionGranted = {
                coroutineScope.launchLocation(context) { it ->
                    location = it
                }

            })

        // Both distance lists start empty on every composition, so values from an earlier pass or
        // a removed marker never linger.
        distanceList.clear()
        myDistanceList.clear()

        // While location is null no distance is added, so both lists stay empty until the first
        // fix arrives.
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

                // distanceBetween yields a non-negative value for valid input; the check keeps any
                // other value out of both lists.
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
                    // myDistanceList is cleared with distanceList above, so both hold this pass's
                    // distances in addressList order.
                    myDistanceList.add(theDistance)
                    Log.d("aaa", "MyMap: myDistanceList.size = ${myDistanceList.size}")
                }

            }
        }

        Log.d("aaa", "MyMap: aaa distanceList.size = ${distanceList.size}")

        if (isRouteAddress) {
            Log.d("aaa", "MyMap: aaaa myDistanceList.size = ${myDistanceList.size}")
            // Route mode starts only when at least one distance exists, that is, once the device
            // location is known.
            if (myDistanceList.size > 0) {

                // From here distanceList and myDistanceList are the same list object, so a change
                // through either name shows in both.
                distanceList = myDistanceList

                Log.d("aaa", "MyMap: aaaa distanceList.size = ${distanceList.size}")

                // isRoute was reset to false earlier in this composition, so this toggle always
                // yields true and routeAddress always sorts.
                isRoute = !isRoute
                Log.d("aaa", "MyMap: start route distance")
                // Sorts the stops nearest-first in place: addressList, titleList and distanceList
                // are reordered, and updateDistance rewrites positions in addressList. The
                // returned list holds the distances in ascending order, which the numbered markers
                // below show by index.
                sortedDistanceList = routeAddress(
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


        // Draws one marker per address, using the same index into titleList and into whichever
        // distance list applies.
        addressList.forEachIndexed { index, latLong ->
            // show the icon on the marker with a number if isRouteAddress is true
            if (isRouteAddress) {
                // The drawable is looked up by name at run time, so drawables named icon1, icon2
                // and onward must exist for every index used.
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

                // In route mode the snippet reads the ascending distances by index, so the stop at
                // position n shows the nth-smallest distance, rounded down to whole metres by
                // toInt.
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


            // The dialog's dismiss-request callback keeps showDialog true, so only No clears it;
            // Yes runs the action built by ConfirmDeliveryAction from the shared dialog state.
            if (showDialog) {
                val addressToEdit = address
                MyAlertDialog(addressToEdit, { showDialog = true },
                    ConfirmDeliveryAction(showDialogState, refreshMap), { showDialog = false })
            }

        }
    }
}

/**
 * One step of a greedy nearest-neighbour ordering: among positions index to the end, it finds the
 * point nearest to (lat1, lng1) and swaps it into position index, moving the address and both
 * coordinates together so the three lists stay aligned. Distances are compared in whole metres.
 * Example: measuring from position 0, with positions 1, 2 and 3 at 500 m, 200 m and 200 m, the >=
 * test lets the later tie win, so position 3 moves to position 1.
 */
private fun myMapRouteArray(
    latitudes: Ref.ObjectRef<ArrayList<Double?>?>,
    longitudes: Ref.ObjectRef<ArrayList<Double?>?>,
    myAddressList: ArrayList<String>,
    index: Int,
    lat1: Double, //=latitudes[index-1]
    lng1: Double, //=longitudes[index-1]
){
    // Starting minimum of 1,000,000 whole metres; only points at or under it can become the chosen
    // stop.
    val thresholdDistance = 1000000

    var nextIndex = 0
    var index2 = index
    var minDistance = thresholdDistance
    // Reads latitudes and longitudes at every index below myAddressList.size, so both must hold at
    // least as many entries as there are addresses.
    while (index2 < myAddressList.size) {
        val lat2 = latitudes.element!![index2]!!
        val lng2 = longitudes.element!![index2]!!

        val results = FloatArray(1)
        Location.distanceBetween(
            lat1,
            lng1,
            lat2,
            lng2,
            results
        )
        val distance = results[0]

        // Keep the nearest point; on a tie the later index wins
        if (distance >= 0 && minDistance >= Math.round(distance)) {
        minDistance = Math.round(distance)
            nextIndex = index2
        }
        index2 = index2 + 1
    }

    if (minDistance >= 0 && nextIndex >= 0) {
        //Swap myAddressList[nextIndex] and myAddressList[index]
        var tempLatlng = myAddressList[nextIndex]
        myAddressList[nextIndex] = myAddressList[index]
        myAddressList[index] = tempLatlng

        //Swap latitude[nextIndex] and latitude[index]
        var tempLatitude = latitudes.element!![nextIndex]
        latitudes.element!![nextIndex] = latitudes.element!![index]
        latitudes.element!![index] = tempLatitude

        //Swap longitude[nextIndex] and longitude[index]
        var tempLongitude = longitudes.element!![nextIndex]
        longitudes.element!![nextIndex] = longitudes.element!![index]
        longitudes.element!![index] = tempLongitude


    }
}

/**
 * When isRoute is set, orders the stops in place: first the stop with the smallest distance from
 * the device is swapped to position 0, then myMapRouteArray repeatedly pulls the nearest remaining
 * stop into the next position, each time measured from the stop placed last. distance2 receives an
 * ascending copy of the distances. Titles are written back afterwards, and onRouteStep reports
 * each position's new coordinates so the caller can rewrite its own position list.
 */
private fun myMapRouteAddress(
    isRoute: Ref.BooleanRef,
    distance: Ref.ObjectRef<List<Float>?>,
    distance2: Ref.ObjectRef<List<Float>?>,
    latitudes: Ref.ObjectRef<ArrayList<Double?>?>,
    longitudes: Ref.ObjectRef<ArrayList<Double?>?>,
    routeLatLngMutableList: SnapshotStateList<LatLng>,
    routeMarkerAddressList: SnapshotStateList<String>,
    onRouteStep: (Int, Double, Double) -> Unit
) {
    Log.d("aaa", "routeAddress: isRoute = ${isRoute.element}")
    if (isRoute.element) {
        Log.d("aaa", "routeAddress: distanceList.size = ${distance.element!!.size}")
        // sorted() returns a new list, so distance keeps its own order for the matching below and
        // distance2.element[0] is the smallest distance.
        distance2.element = distance.element!!.sorted()
        Log.d("aaa", "routeAddress: sortedDistanceList.size = ${distance2.element!!.size}")
        var index2 = 0
        while (index2 < distance2.element!!.size) {
            index2++
            Log.d("aaa", "routeAddress: index2 = ${index2 - 1}")
        }

        // Rebuilt from routeLatLngMutableList. The add happens before the swap below so that the
        // current index already exists in both coordinate lists.
        latitudes.element!!.clear()
        longitudes.element!!.clear()

        //Fill latitudes/longitudes and move the point with the smallest distance to index 0
        var index = 0
        // Example with distances [800, 120, 450]: at index 1 the value equals the minimum 120, so
        // stop 1 and stop 0 trade places in the distances, positions, titles and coordinate lists,
        // and the distances become [120, 800, 450].
        while (index < routeLatLngMutableList.size) {

            latitudes.element!!.add(routeLatLngMutableList[index].latitude)
            longitudes.element!!.add(routeLatLngMutableList[index].longitude)
            // The casts need distance.element to be a mutable list at run time; routeAddress
            // passes MyMap's MutableList, so these swaps reorder the caller's list.
            if (distance.element!![index] == distance2.element!![0]) {
                //Swap distance[index] and distance[0]
                var tempDistance = distance.element!![0]
                (distance.element as MutableList<Float>)[0] =
                    (distance.element as MutableList<Float>)[index]
                (distance.element as MutableList<Float>)[index] = tempDistance

                //Swap routeLatLngMutableList[index] and routeLatLngMutableList[0]
                var tempLatlng = routeLatLngMutableList[0]
                routeLatLngMutableList[0] = routeLatLngMutableList[index]
                routeLatLngMutableList[index] = tempLatlng

                //Swap routeMarkerAddressList[index] and routeMarkerAddressList[0]
                var tempAddress = routeMarkerAddressList[0]
                routeMarkerAddressList[0] = routeMarkerAddressList[index]
                routeMarkerAddressList[index] = tempAddress

                //Swap latitude[index] and latitude[0]
                var tempLatitude = latitudes.element!![0]
                latitudes.element!![0] = latitudes.element!![index]
                latitudes.element!![index] = tempLatitude

                //Swap longitude[index] and longitude[0]
                var tempLongitude = longitudes.element!![0]
                longitudes.element!![0] = longitudes.element!![index]
                longitudes.element!![index] = tempLongitude
            }
            index = index + 1
        }

        // A plain copy of the titles after the first swap; myMapRouteArray reorders this copy, and
        // it is written back into routeMarkerAddressList afterwards.
        val myAddressListArray = routeMarkerAddressList.toList()
            .toCollection(java.util.ArrayList())

        // lat0 and lng0 track the stop placed last; each step measures from it, so the result is a
        // greedy nearest-next order rather than a search over all orders.
        var lat0 = latitudes.element!![0]!!
        var lng0 = longitudes.element!![0]!!

        // 1..<size covers positions 1 to size-1, so with a single stop the loop does nothing and
        // only the first swap applies.
        for (i in 1..< routeLatLngMutableList.size) {
            myMapRouteArray(
                latitudes,
                longitudes,
                myAddressListArray,
                i,
                lat0,
                lng0 )
            // After the step, position i holds the chosen stop, which becomes the origin for the
            // next step.
            lat0 = latitudes.element!![i]!!
            lng0 = longitudes.element!![i]!!

        }
        //Sorted marker data back to original list
        for (i in 1..<myAddressListArray.size) {
            // Position 0 was placed directly above, so write-back starts at 1;
            // routeLatLngMutableList is not reordered past position 0 here, and onRouteStep is how
            // its later positions get the new coordinates.
            routeMarkerAddressList[i] = myAddressListArray[i]
            onRouteStep(i, latitudes.element!![i]!!, longitudes.element!![i]!!)
        }

    } // end of isRoute


}

/**
 * MyMap's call of myMapRouteAddress: it hands MyMap's lists over as the captured variables that
 * myMapRouteAddress works on, and gives back the sorted distance list it computes.
 */
@Suppress("UNCHECKED_CAST")
fun routeAddress(
    isRoute: Boolean,
    distanceList: MutableList<Float>,
    sortedDistanceList: List<Float>,
    latitudeList: ArrayList<Double>,
    longitudeList: ArrayList<Double>,
    addressList: SnapshotStateList<LatLng>,
    titleList: SnapshotStateList<String>,
    updateDistance: (Int, Double, Double) -> Unit
): List<Float> {
    // The holder lets myMapRouteAddress hand back the sorted list; the coordinate lists are cast
    // only in their static type, so the callee fills the caller's own list objects.
    val sorted = Ref.ObjectRef<List<Float>?>().apply { element = sortedDistanceList }
    myMapRouteAddress(
        Ref.BooleanRef().apply { element = isRoute },
        Ref.ObjectRef<List<Float>?>().apply { element = distanceList },
        sorted,
        Ref.ObjectRef<ArrayList<Double?>?>().apply { element = latitudeList as ArrayList<Double?> },
        Ref.ObjectRef<ArrayList<Double?>?>().apply { element = longitudeList as ArrayList<Double?> },
        addressList,
        titleList,
        updateDistance
    )
    // With isRoute false nothing is written to the holder, so the caller's sortedDistanceList
    // comes back unchanged.
    return sorted.element!!
}

@Composable
fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return MediaStore.Images.Media.getBitmap(
                context.contentResolver, uri
            )

        } else {
            return ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(
                        context.contentResolver,
                        uri
                    )
                )
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return null
}


/**
 * Starts text recognition on one camera frame. It reports the URI of a.jpg under filesDir/data
 * through onImageSaved, runs the on-device recognizer, and on success stores the text blocks in
 * myblocktextlist, normalizes the full text and passes it to getreceiveraddress, whose result
 * replaces textState. The frame is closed in the completion listener, after success or failure
 * alike, so the camera can deliver the next frame.
 */
fun saveImage(
    context: Context,
    imageProxy: ImageProxy,
    rotationDegrees: Int,
    textState: MutableState<String>,

    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit,
    onImageSaved: (Uri) -> Unit
) {
    // Without an underlying media image there is nothing to recognize, so the proxy is closed at
    // once and the function returns.
    val mediaImage = imageProxy.image ?: return imageProxy.close()

    val fileDir = File(context.filesDir, "data")
    if (!fileDir.exists()) {
        fileDir.mkdirs() // Create the directory if it doesn't exist
    }
    val file = File(fileDir, "a.jpg")
    onImageSaved(Uri.fromFile(file))
    //Run text recognizer
    val vision = FirebaseVision.getInstance()
    val textRecognizer = vision.onDeviceTextRecognizer
    // The recognizer takes rotation as a count of quarter turns, so 90 degrees becomes 1 and 270
    // becomes 3.
    val image = FirebaseVisionImage.fromMediaImage(mediaImage, rotationDegrees / 90)
    textRecognizer.processImage(image)
        .addOnSuccessListener { firebaseVisionText ->
            // Task completed successfully
            myblocktextlist.clear() //reset the list

            for (block in firebaseVisionText.textBlocks) {
                val blockText = block.text
                myblocktextlist.add(blockText)
                Log.d(TAG, "onSuccess: aa blockText = "+blockText)

            }

            // Trims, removes two fixed phrases and lowercases; runs of spaces are then folded,
            // with the loop repeating until no double space is left. Example: "a" followed by four
            // spaces and "b" becomes "a  b" after the three-space replace, then "a b" in the loop.
            var newAddress = firebaseVisionText.text
                .trim { it <= ' ' }
                .replace("From Country Road"," ")
                .replace("113 Link Road Melbourne Airport"," ")
                .lowercase()
            newAddress = newAddress.replace( "   "," " ).lowercase()
            while (newAddress.indexOf( "  " ) >= 0) {
                newAddress = newAddress.replace( "  "," " )
            } //end of while loop
            newAddress = newAddress.replace( "\n"," " ).lowercase()

            val myAddress: (MarkerInfo) -> Unit = { markerInfo -> addAddress(markerInfo) }
            // The text currently shown is passed as the previous address, so getreceiveraddress
            // saves it before parsing the new text, and the new parse then becomes the shown text.
            val formattedAddress = getreceiveraddress( context, textState.value, newAddress, addressViewModel, myAddress )
            textState.value = formattedAddress
          }
        .addOnFailureListener { exception ->
            // Task failed with an exception
            exception.printStackTrace()
        }
        .addOnCompleteListener { imageProxy.close() }
}

/**
 * Decodes a file from filesDir/data by name; a missing file gives null, and decodeFile also
 * returns null when the file cannot be decoded as an image.
 */
fun loadBitmapFromFilesDir(context: Context, fileName: String): Bitmap? {
    val fileDir = File(context.filesDir, "data")
    if (!fileDir.exists()) {
        fileDir.mkdirs() // Create the directory if it doesn't exist
    }

    val f = File(fileDir, fileName)
    if (f.exists()) {
        val bitmap = BitmapFactory.decodeFile(f.absolutePath)
        return bitmap
    }
    return null
}

/**
 * Get matches
 */
fun getMatches(regex: String, input: CharSequence?): List<String>? {
    var m: Matcher
    if (input == null) {
        return null
    }
    val matches = ArrayList<String>()
    m = Pattern.compile(regex).matcher(input)
    while (m.find()) {
        val t=m.group()
        matches.add(t)
    }
    return matches
}

/**
 * Returns only the first match, or null both for null input and for no match, so callers cannot
 * tell those two apart. Example: the pattern "[\\d]+" on "unit 12 a 3" gives "12".
 */
fun getMatch(regex: String, input: CharSequence?): String? {
    var m: Matcher
    if (input == null) {
        return null
    }
    m = Pattern.compile(regex).matcher(input)
    return if (m.find()) {
        m.group()
    } else null
}



/**
 * Cleans previousAddress, geocodes it and adds a MarkerInfo for it to the ViewModel list, with
 * latitude and longitude left at 0.0 when geocoding fails. An empty string only logs, and while
 * justSaved is set one call is skipped and the flag cleared. Any exception during the steps is
 * swallowed, so the address is then silently not added.
 */
fun saveAddress(
    context: Context,
    previousAddress: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit
) {
    var addressinfo:MarkerInfo

    Log.d("aaa","saveAddress: start")
    updatedatabyapiservice()
    if(previousAddress!="") {
        // skip this call once right after a save
        if (justSaved == true) {
            justSaved = false
            return
        }
        try {
            // Trims, lowercases, drops newlines and tightens ", " to ","; for example "A, B"
            // followed by a newline and "C" becomes "a,bc".
            var tempaddress = previousAddress.trim { it <= ' ' }.lowercase().replace("\n", "").replace(", ", ",")

                tempaddresslist.add(tempaddress)

            Log.d(TAG,"saveAddress: tempaddress = "+ tempaddress)

            //Take the address and pass to addressinfo, which will contain the string and coordinates
            addressinfo = MarkerInfo(0.0, 0.0, tempaddress)

            // getLocationFromAddress writes myLatitude and myLongitude only on success, so they
            // are read only when it returned true.
            if (getLocationFromAddress(context, tempaddress)) {
                addressinfo.latitude = myLatitude
                addressinfo.longitude = myLongitude

            }
            addressViewModel.addAddress(addressinfo)

            val df: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)
            val utctime = df.format(Date().time)
            Log.d(TAG,"saveAddress: aaa tempaddress = "+ tempaddress)

        } catch (e: Exception) {

        }
    }
    else
    {
        Log.d(TAG,"saveAddress: aaa")
    }

}

/**
 * Performs the same cleaning, geocoding and adding as saveAddress and checks the same justSaved
 * flag, so a pending skip is used up by whichever of the two runs first.
 */
fun saveQRAddress(
    context: Context,
    previousAddress: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit
) {
    var addressinfo:MarkerInfo

    Log.d("aaa","saveAddress: start")
    updatedatabyapiservice()
    if(previousAddress!="") {
        // skip this call once right after a save
        if (justSaved == true) {
            justSaved = false
            return
        }
        try {
            // Same normalization as in saveAddress: trim, lowercase, drop newlines, and turn ", "
            // into ",".
            var tempaddress = previousAddress.trim { it <= ' ' }.lowercase().replace("\n", "").replace(", ", ",")

               tempaddresslist.add(tempaddress)

            Log.d(TAG,"saveAddress: tempaddress = "+ tempaddress)

            //Take the address and pass to addressinfo, which will contain the string and coordinates
            addressinfo = MarkerInfo(0.0, 0.0, tempaddress)

            // As in saveAddress, the shared coordinates are read only after a successful geocode.
            if (getLocationFromAddress(context, tempaddress)) {
                addressinfo.latitude = myLatitude
                addressinfo.longitude = myLongitude

            }
            addressViewModel.addAddress(addressinfo)

            val df: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)
            val utctime = df.format(Date().time)
            Log.d(TAG,"saveAddress: aaa tempaddress = "+ tempaddress)

        } catch (e: Exception) {

        }
    }
    else
    {
        Log.d(TAG,"saveAddress: aaa")
    }

}

/**
 * Street words for getaddress, tried in array order; the first one found past the start of the
 * text decides where the street part ends, even if another word occurs earlier in the text.
 */
private val myAddressStringArray = arrayOf("street","parade","loop","st","nd","rd","th","terrace","highway", "drive",
    "road", "way", "vista", "parkwalk", "avenue", "ave", "square", "place", "pl", "square", "sq", "steps")

/**
 * Characters that numberpositionforward treats as part of a number: the ten digits and the hyphen.
 */
private val mynumber = "0123456789-"

// Walks backwards from the second-to-last character and returns the start index
// of the last run of digits (or '-') found.
fun numberpositionforward(originstring: String?): Int {
    var number = false
    var numberforwardposition = 0
    if(originstring == null)
        return 0


    val mylength = originstring.length
    if(mylength>0) {
        Log.d("originstring", "numberpositionforward: originstring = " + originstring)
        Log.d("mylength", "numberpositionforward: mylength = " + mylength)
        // Example: for "ab 12 street" the scan goes back from the second-to-last character,
        // records positions 4 and 3 for the digits, then meets the space at 2 and returns 3, so
        // the caller keeps "12 street". With no digits it returns 0.
        for (i in 0 until mylength - 1) {
            val t = mylength - 2 - i
            val t1 = mylength - 1 - i
            val findstr = originstring.substring(t, t1)
            if (mynumber.indexOf(findstr) >= 0) {
                number = true
                numberforwardposition = t
            }
            else if (number == true)
                return numberforwardposition
            if(number == true && findstr == " ")
                break
            // A hyphen is recorded as the start and then ends the scan, so "12-14 x" gives 2, the
            // hyphen's position.
            if(number == true && findstr == "-")
                break
        }
    }
    return numberforwardposition
}

// Reduces free address text to "<street part>,<part up to the postcode>".
fun getaddress(address: String): String
{
    try {

        Log.d(TAG, "getaddress: aaa " + address)
        var secondhalfaddress: String = ""
        var firsthalfaddress: String = ""
        var new_address: String = address

        var mystring = address

        // The first unit, apartment, suite, shop or apt token with its number is blanked out
        // before the street search, so that number cannot be taken as the house number.
        val unit = getMatch("(unit|apartment|suite|shop|apt) ([\\d]*[a-z]*)", address)
        if (unit != null) {
            val unit1 = unit.trim { it <= ' ' }

            if (unit1 != null) {
                mystring = address.replace(unit1, " ").lowercase(Locale.getDefault())
            }

        }
        // These replacements are case-sensitive, so they only match when the incoming text is
        // already lowercase.
        mystring = mystring.replace("country road pty ltd", "").lowercase(Locale.getDefault())
        mystring = mystring.replace("country road", "").lowercase(Locale.getDefault())
        mystring = mystring.replace("shipment weight", "").lowercase(Locale.getDefault())
        mystring = mystring.replace("ground floor", "").lowercase(Locale.getDefault())



        val arraysize: Int = myAddressStringArray.size

        //index of st or street...
        var streetposition = 0

        //finding if string contains streets sy,et,road ....
        for (i in 0 until arraysize) {
            val changestr: String? = myAddressStringArray.get(i)
            if (mystring.indexOf(changestr.toString()) > 0) {
                streetposition = mystring.indexOf(changestr.toString())

                Log.d(TAG,"getaddress: findstr =  "+ changestr)
                Log.d(TAG,"getaddress: street position =  "+ streetposition)
                streetposition = streetposition + changestr!!.length
                break
            } else
                continue

        }
        if (streetposition >= 0) {
            var firsthalf = mystring.substring(0, streetposition)
            // numberpositionforward finds the number before the street word, so firsthalfaddress
            // runs from that number to the end of the street word; with no digits it starts at 0
            // and keeps the whole prefix.
            firsthalfaddress = firsthalf.substring(numberpositionforward(firsthalf), firsthalf.length)
                .trim { it <= ' ' }

            Log.d(TAG,"getaddress: firsthalfaddress = "+ firsthalfaddress)


            Log.d(TAG,"getaddress: address = "+ address)

            // Three postcode shapes are tried in turn: four digits between letters, then a space
            // with four or more digits followed by a letter, then four digits between spaces.
            val postcode: String? = getMatch("[a-z]( )*[0-9][0-9][0-9][0-9]( )*[a-z]", mystring)
            Log.d(TAG,"getaddress: postcode "+ postcode)
            if(postcode != null)
            {
                var a =postcode.trim(){it <= ' '}
                Log.d(TAG,"getaddress: 2 "+ a)
                var postcodeindex:Int = mystring.indexOf(a)
                Log.d(TAG,"getaddress: postcodeindex = "+ postcodeindex)
                // When the postcode lies after the street word, the text between them is kept.
                // Example: with streetposition 10 and the match starting at 25, substring(11, 26)
                // keeps positions 11 to 25, which ends with the letter that begins the match.
                if(postcodeindex>streetposition)
                {
                    Log.d(TAG,"getaddress: 3")
                    secondhalfaddress = mystring.substring(streetposition+1, postcodeindex+1)
                    Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                }
                else
                {
                    Log.d(TAG,"getaddress: 4")
                    // When the postcode comes first, up to 20 characters before it are taken
                    // instead, starting from 0 when it sits within the first 20 characters.
                    if (postcodeindex <= 20) {
                        secondhalfaddress = mystring.substring(0, postcodeindex+1)
                        Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                    } else {
                        secondhalfaddress = mystring.substring(postcodeindex-20, postcodeindex + 1)
                        Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                    }
                }
            }
            else
            {
                val postcode1: String? = getMatch("( )[0-9][0-9][0-9][0-9][0-9]*[a-z]", mystring)
                Log.d(TAG,"getaddress: postcode "+ postcode1)
                if(postcode1 != null)
                {
                    var a =postcode1.trim(){it <= ' '}
                    Log.d(TAG,"getaddress: 2 "+ a)
                    var postcodeindex:Int = mystring.indexOf(a)
                    Log.d(TAG,"getaddress: postcodeindex = "+ postcodeindex)
                    if(postcodeindex>streetposition)
                    {
                        Log.d(TAG,"getaddress: 3")
                        // Here the match starts with the space before the digits, but trim removes
                        // it, so postcodeindex points at the first digit and the cut ends just
                        // before it.
                        secondhalfaddress = mystring.substring(streetposition+1, postcodeindex)
                        Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                    }
                    else
                    {
                        Log.d(TAG,"getaddress: 4")
                        if (postcodeindex <= 20) {
                            secondhalfaddress = mystring.substring(0, postcodeindex)
                            Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                        } else {
                            secondhalfaddress = mystring.substring(postcodeindex-20, postcodeindex)
                            Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                        }
                    }
                }
                else{
                    val postcode2: String? = getMatch("( )[0-9][0-9][0-9][0-9]( )", mystring)
                    Log.d(TAG,"getaddress: postcode "+ postcode2)
                    if(postcode2 != null)
                    {
                        var a =postcode2.trim(){it <= ' '}
                        Log.d(TAG,"getaddress: 2 "+ a)
                        var postcodeindex:Int = mystring.indexOf(a)
                        Log.d(TAG,"getaddress: postcodeindex = "+ postcodeindex)
                        if(postcodeindex>streetposition)
                        {
                            Log.d(TAG,"getaddress: 3")
                            // Same as the shape above: the space is trimmed off, so the cut ends
                            // right before the four digits.
                            secondhalfaddress = mystring.substring(streetposition+1, postcodeindex)
                            Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                        }
                        else
                        {
                            Log.d(TAG,"getaddress: 4")
                            if (postcodeindex <= 20) {
                                secondhalfaddress = mystring.substring(0, postcodeindex)
                                Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                            } else {
                                secondhalfaddress = mystring.substring(postcodeindex-20, postcodeindex)
                                Log.d(TAG,"getaddress: secondhalfaddress "+ secondhalfaddress)
                            }
                        }
                    }
                }
            }

            // Trimming removes the spaces left around the slice by the cuts and the blanked-out
            // parts.
            secondhalfaddress = secondhalfaddress.trim { it <= ' ' }
        } else {

            Log.d(TAG,"getaddress: 5 ")
            return " "
        }

        // Commas are removed from the street half only, so the one comma added here separates the
        // halves; for example "12 ab street" and "cd" give "12 ab street,cd".
        new_address =
            firsthalfaddress.replace(",", "") + "," + secondhalfaddress
        Log.d(TAG,"getaddress: result $new_address")
        return new_address
    }
    catch (e: Exception) {
        // Any exception, such as an out-of-range substring, makes the function return an empty
        // string.
        return ""
    }
}

fun getSpeechAddress(
    textState: MutableState<String>,
    address:String
)
{
    // Writing the state's value makes any composable that reads it recompose with the new text.
    textState.value = address
}

fun saveSpeechAddress(
    saveState: MutableState<Boolean>,
    address:String
)
{
    // Only raises the flag and logs the text; the address itself is not stored here.
    saveState.value = true
    Log.d("aaa","saveAddress: "+ address)
}

/**
 * Speech input screen: Speak starts recognition through the callback and turns on showMarkerList,
 * after which every composition reparses the latest speechResult with getreceiveraddress and puts
 * the result in the address field. It also asks for the camera permission once on entry and keeps
 * the address and barcode text in rememberSaveable state so rotation keeps them.
 */
@Composable
fun Microphone(
  speechResult: String,
  modifier: Modifier = Modifier,
  addressViewModel: AddressViewModel,
  onStartSpeechRecognition: () -> Unit,
) {
  val context = LocalContext.current

  val addressList = addressViewModel.addressList

  val markerList by addressViewModel.markerState.collectAsState()

  val textFieldValue =  remember { mutableStateOf(TextFieldValue()) }
  val imagePath = remember { mutableStateOf<Uri?>(null) }
  val mainExecutor = remember { ContextCompat.getMainExecutor(context) }

  // A grant resets imagePath to null; a denial leaves it as it was.
  val cameraPermissionLauncher =  rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission(),
  ) { isGranted ->
    if (isGranted) {
      imagePath.value = null
    }
  }

  // Holds the text passed as the previous address on each parse; typing and CLEAR in the address
  // field update it.
  val scan = rememberSaveable { mutableStateOf("") }
  val scanBarcode = rememberSaveable { mutableStateOf("") }
  var editTextAddress by rememberSaveable { mutableStateOf("") }
  var editTextBarcode by rememberSaveable { mutableStateOf("") }
  // Saveable, so after rotation the screen keeps reparsing speech without another tap on Speak.
  val showMarkerList = rememberSaveable { mutableStateOf(false) }

  // Ask for the camera permission once, on first composition
  LaunchedEffect(Unit) {
    cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
  }

  // Reading size during composition subscribes this composable to the list, so it recomposes
  // whenever an address is added or removed.
  addressViewModel.addressList.size

  Column(
    modifier = modifier.fillMaxWidth().padding(16.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = "Microphone",
      modifier = modifier,
    )
    Spacer(Modifier.height(16.dp))
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      Button(
        onClick = {
          onStartSpeechRecognition()
          showMarkerList.value = true
        },
        modifier = Modifier.padding(top = 0.dp)
      ) {
        Text("Speak")
      }
    }
    Spacer(Modifier.height(16.dp))

    // This runs during composition, so each recomposition while the flag is on reparses
    // speechResult, saves scan.value as the previous address and replaces whatever is in the
    // field.
    if (showMarkerList.value) {
      Log.d("aaa", "Scan: ${scan.value}")
      // An empty callback is given for addAddress; saving goes through the ViewModel passed
      // alongside it.
      editTextAddress = getreceiveraddress(context, scan.value, speechResult, addressViewModel) { }
    }


    // Edits go into both scan and editTextAddress, so the typed text becomes the previous address
    // that the next parse saves.
    TextField(
      value = editTextAddress,
      onValueChange = { newValue ->
        scan.value = newValue
        editTextAddress = newValue
      },
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 10.dp)
        .height(70.dp),
      placeholder = { Text("Receiver Address") },
      trailingIcon = {
        if (editTextAddress.isNotEmpty()) {
          // CLEAR empties both values, so the next parse has an empty previous address, which
          // saveAddress skips.
          IconButton(
            onClick = {
              scan.value = ""
              editTextAddress = ""
            }
          ) {
            Text("CLEAR", color = Color(0xFF1E40AF), fontStyle = FontStyle.Normal)
          }
        }
      },
      keyboardOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrect = true,
        keyboardType = KeyboardType.Text
      ),
      maxLines = 5
    )

    Spacer(Modifier.height(16.dp))
    // editTextBarcode is reset from scanBarcode on every composition, so scanBarcode is the value
    // that counts.
    editTextBarcode = scanBarcode.value
    TextField(
      value = editTextBarcode,
      onValueChange = {
        scanBarcode.value = it
        editTextBarcode = it
      },
      modifier = Modifier
        .fillMaxWidth()
        .height(70.dp),
      placeholder = { Text(text = "Barcode") },
      trailingIcon = {
        if (editTextBarcode.isNotEmpty()) {
          // Clears both the saved value and the field copy so the next composition does not bring
          // the old barcode back.
          IconButton(
            onClick = {
              scanBarcode.value = ""
              editTextBarcode = ""
            }
          ) {
            Text("CLEAR", color = Color(0xFF1E40AF), fontStyle = FontStyle.Normal)
          }
        }
      },
      keyboardOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrect = true,
        keyboardType = KeyboardType.Text
      ),
      maxLines = 5
    )

    Spacer(Modifier.height(16.dp))
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp)
        .height(50.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = "Centered Text",
        fontSize = 20.sp
      )
    }
    Spacer(Modifier.height(16.dp))

  }
}

/**
 * Shared result slots: getLocationFromAddress writes them on success and callers read them right
 * afterwards, and waitForCoordinates seeds them. As plain globals they are not Compose state and
 * are overwritten by the next successful geocode.
 */
var myLatitude: Double = 0.0
var myLongitude: Double = 0.0

@Composable
fun GreetingPreview() {
    MapFirstTheme {
        }
}


/**
 * Forward-geocodes one address with the English locale and stores the best match in myLatitude and
 * myLongitude, returning true only then. A null result, a null strAddress, an empty result list or
 * a geocoder error all give false and leave the globals unchanged. The call blocks until the
 * geocoder answers.
 */
@Suppress("DEPRECATION")
fun getLocationFromAddress(context: Context, strAddress: String?): Boolean {
    val coder = Geocoder(context, Locale.ENGLISH)
    var address: List<Address>?
    var pass=true
    try {
        // The !! turns a null address into an exception, which the catch below turns into false.
        address = coder.getFromLocationName(strAddress!!, 1)
        if (address == null) {
            pass=false
        } else {
            // Only the first, best match is used; on an empty list this index throws and the catch
            // gives false.
            val location: Address = address[0]
            myLatitude = location.latitude
            myLongitude = location.longitude
            pass=true
        }
    } catch (e: Exception) {
        pass=false
    }
    return pass
}

/**
 * A yes/no dialog asking whether the given address has been delivered; it holds no state, so the
 * caller's flag decides whether it shows and each button only runs the callback it was given.
 */
@Composable
fun MyAlertDialog(
    address:String,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Yes")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("No")
            }
        },
        title = {
        },
        text = {
            Text("Do you deliver "+address+" already?" )
        },
        properties = DialogProperties()
    )
}

fun updatedatabyapiservice() {

}

/**
 * Map tab: a text field and Add button geocode a typed address and append it to parallel lists of
 * positions, titles and MarkerInfo entries; Load, Save and Clear work on markers.json and those
 * lists, and Route switches MyMap into nearest-first mode. The lists are plain remembered state,
 * so they last while this tab is composed and are lost when another tab is chosen; markers.json is
 * what keeps them between visits.
 */
@Composable
fun MyMapWithDeviceLocation(context: Context, modifier: Modifier = Modifier,
                            addressViewModel: AddressViewModel
) {
    var refreshMapSignal = remember { mutableStateOf(0) } // user to force refresh map
    val inputText = remember { mutableStateOf(TextFieldValue()) }
    val addMarker = remember { mutableStateOf(false) }
    var isRouteAddress = remember { mutableStateOf(false) } //false - just show address , true - show route
    var myAddress = remember { LatLng(myLatitude, myLongitude) }
    var delivered = remember { mutableStateOf(deliveredCount) }
    var count = remember { mutableStateOf(0) }
    var addressList = remember {mutableStateListOf<LatLng>()}
    var markerStateList = remember {mutableStateListOf<LatLng>()}
    val addressTitle = remember {mutableStateListOf<String>()}
    // The camera starts at a fixed coordinate with zoom 12; fetchDeviceLocation and
    // moveCameraToAddress are given this same state object.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(
            LatLng(33.80163, 151.17807), 12f
        )
    }
    var currentLocation = remember { mutableStateOf<LatLng?>(null) }
    val coroutineScope = rememberCoroutineScope()
    var markers = remember { mutableStateListOf<MarkerInfo>() }  // for save data
    var mylatlng = false
    Log.d("aaa", "Column: aaaaa " + addMarker)
    // On grant, fetchDeviceLocation runs in a coroutine tied to this composable, so it is
    // cancelled if the tab leaves composition.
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
            // Geocodes the field text on click; only on success do addressList, addressTitle and
            // markers each get the new entry, keeping their indexes aligned for MyMap and for
            // saving. A failed lookup adds nothing and shows no message.
            Button(
                onClick = {
                    mylatlng = getLocationFromAddress(context, inputText.value.text)
                    if (mylatlng){
                        myAddress = LatLng(myLatitude, myLongitude)
                        addressList.add(myAddress)
                        addMarker.value = true
                        markerStateList.add(myAddress)
                        addressTitle.add(inputText.value.text)
                        Log.d("aaa","Greeting: aaa " + myAddress)
                        Log.d("aaa","Greeting: aaa " + addressList.size)
                        // The MarkerInfo keeps the text as typed, so the saved title is exactly
                        // what the user entered.
                        var data = MarkerInfo(myLatitude, myLongitude, inputText.value.text)
                        markers.add(data)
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
            // Route mode is turned off first so the markers show without numbers, then the file
            // replaces all three lists; a file that cannot be decoded throws from loadData.
            Button(
                onClick = {
                    isRouteAddress.value = false
                    loadData(context, addressList, addressTitle, markers)
                          },
                modifier = Modifier.weight(0.9f),
                content = {Text(stringResource(R.string.load), color = Color.Red)},
            )
            // The save finishes inside saveMarkersToJsonFile, so the toast can report its outcome
            // at once; the flag and message are reset afterwards so the next save starts clean.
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
            // Clears the lists in memory only; markers.json keeps the last save.
            Button(
                onClick = {
                    isRouteAddress.value = false
                    clearMarkers(addressList, addressTitle, markers)
                },
                modifier = Modifier.weight(1f),
                content = {Text(stringResource(R.string.clear))},
            )
            // Only turns route mode on; MyMap sorts on its next composition, and only once the
            // device location has produced distances.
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
            
            // Computed during composition from the current list size; with 5 addresses and
            // deliveredCount 2 the row shows 3 left.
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

            // Replaces position i with the coordinates routeAddress assigned to that stop;
            // removing and then adding at the same index keeps the size and the order of the other
            // entries.
            val addressChange =  { i: Int, latitude: Double, longitude: Double ->
                addressList.removeAt(i)
                addressList.add(i, LatLng(latitude, longitude))

            }
            // Refresh map to change to mylist
        refreshMap(refreshMapSignal) // trigger myMap  need refresh
            // addressList and addressTitle are passed as the same objects, so route sorting
            // reorders them here too; markers is not passed and keeps the order in which entries
            // were added, which is the order Save writes.
            MyMap(addressList, addressTitle, cameraPositionState, Unit, isRouteAddress.value, addressChange)

    }// columns

}

// Extracts a receiver address from raw shipping text: it cleans the text, strips phone,
// contact and unit parts, finds the street and the suburb, and rebuilds the address.
fun getreceiveraddress(
    context: Context,
    previousAddress: String,
    address: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit,
): String {
    // Everything below works on lowercase text, so every phrase searched for is written in
    // lowercase.
    val mytrimaddress = address.lowercase().trim { it <= ' ' };
    // The previous text is saved before parsing (saveAddress skips an empty string), so each new
    // parse stores the one before it.
    if (!isSnapShot) {
        saveAddress(
            context,
            previousAddress,
            addressViewModel
        ) { addAddress }
    }
    Log.d(TAG, "getreceiveraddress: $mytrimaddress")
    var matchphoneaddress: String
    // A label phrase found past position 0 cuts away everything before it plus 30 characters,
    // which needs at least 30 characters from the phrase's start to the end of the text.
    var tempindex = mytrimaddress.indexOf("country road pty ltd");
    if (tempindex > 0) {
        matchphoneaddress = mytrimaddress.substring(30 + tempindex, mytrimaddress.length);
        matchphoneaddress = matchphoneaddress.replace("country road", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("shipment weight", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("ground floor", "").lowercase();
    } else {
        matchphoneaddress = mytrimaddress.replace("country road", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("shipment weight", "").lowercase();
        matchphoneaddress = matchphoneaddress.replace("ground floor", "").lowercase();
    }

    // The first marker found decides the cut, tried in this order: "deliver to", "ship", "to:",
    // "to ", "receiver:", "from". Each keeps the text after the marker and, where a later "from"
    // exists, stops there. A marker at position 0 does not count, because every test uses > 0.
    tempindex = matchphoneaddress.indexOf("deliver to");
    if (tempindex > 0) {
        matchphoneaddress = matchphoneaddress.substring(10 + tempindex, matchphoneaddress.length);
    } else if (matchphoneaddress.indexOf("ship") > 0) {
        tempindex = matchphoneaddress.indexOf("ship");
        // Skipped when the first "ship" is the start of "ship date", so a date label is not taken
        // as the start of the address.
        if (tempindex != matchphoneaddress.indexOf("ship date")) {
            val tempindex1 = matchphoneaddress.indexOf("from:");
            if (tempindex1 > tempindex) {
                matchphoneaddress = matchphoneaddress.substring(4 + tempindex, tempindex1);
            } else {
                matchphoneaddress = matchphoneaddress.substring(4 + tempindex, matchphoneaddress.length);
            }
        }
    } else if (matchphoneaddress.indexOf("to:") > 0) {
        tempindex = matchphoneaddress.indexOf("to:");
        val tempindex1 = matchphoneaddress.indexOf("from");
        if (tempindex1 > tempindex) {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, tempindex1);
        } else {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, matchphoneaddress.length);
        }
    } else if (matchphoneaddress.indexOf("to ") > 0) {
        tempindex = matchphoneaddress.indexOf("to ");
        val tempindex1 = matchphoneaddress.indexOf("from");
        if (tempindex1 > tempindex) {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, tempindex1);
        } else {
            matchphoneaddress = matchphoneaddress.substring(3 + tempindex, matchphoneaddress.length);
        }
    } else if (matchphoneaddress.indexOf("receiver:") > 0) {
        // Adding 9 skips the marker itself, so the kept text starts right after "receiver:".
        matchphoneaddress = matchphoneaddress.substring(matchphoneaddress.indexOf("receiver:") + 9, matchphoneaddress.length);
    } else if (matchphoneaddress.indexOf("from") > 0) {
        tempindex = matchphoneaddress.indexOf("from");
        // The "from" cut happens only when "nsw" is not found past position 0 and more than 10
        // characters follow "from".
        if (matchphoneaddress.indexOf("nsw") <= 0) {
            if (tempindex > 0) {
                if (matchphoneaddress.length > 10 + tempindex) {
                    matchphoneaddress = matchphoneaddress.substring(10 + tempindex, matchphoneaddress.length);
                }
            }
        }
    }
    Log.d(TAG, "aaaaaa trimaddress = " + matchphoneaddress);

    var phoneregex: String?
    phoneregex = getMatch(" ph([one]*)([:]*)([ ]*)([+]*)([\\d]*)([ ]*)([\\d]*)([ ]*)([\\d]*)", matchphoneaddress);
    Log.d(TAG, "getreceiveraddress: phonepattern phoneregex = " + phoneregex);
    if (phoneregex != null) {
        tempindex = matchphoneaddress.indexOf(phoneregex);
        val mytempstr = phoneregex.trim { it <= ' ' };
        if (mytempstr != "phen") {
            if (mytempstr != null) {
                tempindex = matchphoneaddress.indexOf(phoneregex);
                Log.d(TAG, "getreceiveraddress: matchphoneaddress.substring(tempindex+3,tempindex+4) = " + matchphoneaddress.substring(tempindex + 3, tempindex + 4));
                if (matchphoneaddress.substring(tempindex + 3, tempindex + 4) != " ") {
                    if (matchphoneaddress.substring(tempindex + 3, tempindex + 4) == ":") {
                        matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
                    }
                } else {
                    matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
                }
            }
        }
    } else {
        // Otherwise the same pattern starting at a line break is tried and removed without the
        // character check.
        phoneregex = getMatch("\nph([one]*)([:]*)([ ]*)([+]*)([\\d]*)([ ]*)([\\d]*)([ ]*)([\\d]*)", matchphoneaddress);
        if (phoneregex != null) {
            Log.d(TAG, "phoneregex: phonepattern2 phoneregex is $phoneregex");
            val mytempstr = phoneregex.trim { it <= ' ' };
            if (mytempstr != "phen") {
                if (mytempstr != null) {
                    matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
                }
            }
        }
    }

    Log.d(TAG, "matchphoneaddress = $matchphoneaddress");
    // check duplicate start
    var list = matchphoneaddress.split("\n")
    var s = "";
    var filter = "";
    for (i in list.indices) {
        if (s != list[i]) {
            if (s.indexOf(list[i]) >= 0) {
                Log.d(TAG, "getreceiveraddress: s = $s, list[i] = ${list[i]}")
                if (list[i].length >= 3) {
                    if (s.substring(s.length - 3, s.length - 1) == list[i].substring(list[i].length - 3, list[i].length - 1)) {
                        continue;
                    }
                    filter += list[i] + "\n";
                }
            } else {
                filter += list[i] + "\n";
            }
            Log.d(TAG, "list[$i] = ${list[i]}");
            s = list[i];
        }
    }

    Log.d(TAG, "filter = $filter")
    matchphoneaddress = filter;

    Log.d(TAG, "matchphoneaddress = $matchphoneaddress");
    // A bracketed two-digit area code followed by two four-digit groups, such as "(00) 0000 0000",
    // is removed.
    phoneregex = getMatch("[(](\\d{2})[)]([ ]*)([+]*)(\\d{4})([ ]*)(\\d{4})([ ]*)([\\d]*)", matchphoneaddress);
    if (phoneregex != null) {
        Log.d(TAG, "phonepattern3 : phoneregex is $phoneregex");
        val mytempstr = phoneregex.trim { it <= ' ' };
        matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
        Log.d(TAG, "matchphoneaddress = $matchphoneaddress");
    } else {
        Log.d(TAG, "phoneregex is null");
    }

    var findstr = "";
    var contactregex: String?
    contactregex = getMatch("receiver|attn|contact([:]*)", matchphoneaddress)
    if (contactregex != null) {
        Log.d(TAG, "aaa getreceiveraddress: contactregex = $contactregex");
        findstr = contactregex.trim { it <= ' ' };
        matchphoneaddress = matchphoneaddress.replace(findstr, " ").lowercase();
    }

    Log.d("bbbbbb", "bbbbbb");
    // As in getaddress, the first unit-style token and its number are blanked out so they are not
    // read as the house number; replace removes every copy of that token.
    contactregex = getMatch("(unit|apartment|suite|shop|apt) ([\\d]*[a-z]*)", matchphoneaddress)
    if (contactregex != null) {
        val mytempstr = contactregex.trim { it <= ' ' };
        if (mytempstr != null) {
            matchphoneaddress = matchphoneaddress.replace(mytempstr, " ").lowercase();
        }
    }

    matchphoneaddress = matchphoneaddress.replace("n/a", "");

    // indexnsw1 is the length of the state marker found: 3 for "nsw", 15 for "new south wales", 0
    // for neither. Later code uses it both as a length and as a switch. It is looked up once the
    // phone, contact and unit parts are gone, so that indexnsw is a position in the text cut below.
    val indexnsw1: Int
    // Searched only after the phone, contact and unit parts are gone, so indexnsw is a position in
    // the text that the cuts below work on.
    var indexnsw = matchphoneaddress.indexOf("nsw")
    if (indexnsw > 0) {
        indexnsw1 = 3
    } else {
        indexnsw = matchphoneaddress.indexOf("new south wales")
        if (indexnsw > 0) {
            indexnsw1 = 15
        } else {
            indexnsw1 = 0
        }

    }

    Log.d("cccccc", "cccccc ")
    Log.d("qrcode", "qrcode =  $matchphoneaddress")
    // Same first-in-array-order rule as in getaddress, using myStringArray; streetposition ends
    // just after the matched word, or stays 0, in which case the whole parse returns an empty
    // string.
    var streetposition = 0;
    for (i in myStringArray.indices) {
        findstr = myStringArray[i];
        if (matchphoneaddress.indexOf(findstr) > 0) {
            streetposition = matchphoneaddress.indexOf(findstr);
            Log.d(TAG, "findstr =  $findstr")
            Log.d(TAG, "street position =  $streetposition")
            streetposition += findstr.length
            break;
        }
    }

    Log.d(TAG, "dddddd");
    var firsthalfaddress: String
    var secondhalfaddress = "";
    var myaddress: String
    var checknsw = true
    if (streetposition > 0) {
        var trimaddress = matchphoneaddress.substring(0, streetposition);

        // The number before the street word marks where the street part starts; with no digits the
        // start is 0 and the whole prefix is kept.
        tempindex = numberpositionforward(trimaddress);
        Log.d(TAG, "getreceiveraddress: startindex = $tempindex")
        // Commas are stripped so the single comma added at the end is the only separator in the
        // result.
        firsthalfaddress = trimaddress.substring(tempindex, trimaddress.length).replace(",", "").lowercase();
        Log.d(TAG, "firsthalfaddress = $firsthalfaddress")
        // #1 check nsw
        var qrcode2 = matchphoneaddress
        // Taken only when the state marker lies after the street word: the text between the two is
        // checked, and when it is empty or only a comma the suburb is looked for after the marker
        // instead.
        if (indexnsw > 0 && indexnsw > streetposition && indexnsw < matchphoneaddress.length) {
            Log.d(TAG, "nswindex = $indexnsw");

            Log.d(TAG, "getreceiveraddress: qrcode2 = $qrcode2");
            // Example: with streetposition 14, "nsw" at 30 and indexnsw1 3, qrcode1 is the first
            // 33 characters, nswindex1 is 30, and the middle part is positions 14 to 28.
            var qrcode1 = qrcode2.substring(0, indexnsw + indexnsw1)
            Log.d(TAG, "qrcode = $qrcode1")
            val nswindex1: Int = when (indexnsw1) {
                3 -> qrcode1.indexOf("nsw")
                15 -> qrcode1.indexOf("new south wales");
                else -> {
                    0
                }
            }

            Log.d(TAG, "getreceiveraddress: streetposition = $streetposition")
            Log.d(TAG, "getreceiveraddress: nswindex1 = $nswindex1")
            qrcode1 = qrcode1.substring(streetposition, nswindex1 - 1);
            qrcode1 = qrcode1.trim()
            Log.d(TAG, "qrcode1 = $qrcode1")

            if (qrcode1 == "" || qrcode1 == ",") {
                Log.d(TAG, "qrcode1 is empty")
                checknsw = false
                Log.d(TAG, "checknsw is false")
                var qrcode4 = ""
                when (indexnsw1) {
                    3 -> {
                        // The suburb is taken from just after the marker up to the next-to-last
                        // character of the text.
                        qrcode4 = matchphoneaddress.substring(matchphoneaddress.indexOf("nsw") + 3, matchphoneaddress.length - 1);
                        Log.d(TAG, "getreceiveraddress: 3 qrcode4 = $qrcode4");
                    }
                    15 -> {
                        qrcode4 =
                            matchphoneaddress.substring(matchphoneaddress.indexOf("new south wales") + 15, matchphoneaddress.length - 1);
                        Log.d(TAG, "getreceiveraddress: 15 qrcode4 = $qrcode4");
                    }
                }

                secondhalfaddress = qrcode4;
            } else {
                // Otherwise the text is cut one character before the marker, so later steps see
                // nothing from the state name onward.
                qrcode2 = qrcode2.substring(0, indexnsw - 1)
            }
        } else {
            checknsw = true
        }

        // Distinct consecutive blocks are collected lowercased; each is added when the next
        // different block arrives, so the list starts with an empty string and entry k holds the
        // (k-1)th distinct block.
        val blocktextlist = ArrayList<String>();
        s = "";
        for (i in myblocktextlist.indices) {
            if (s != myblocktextlist[i]) {
                blocktextlist.add(s.lowercase());
                s = myblocktextlist[i];
            }
        }

        // Finds the first block containing the street half; if the block three places later
        // contains "nsw", the text of the block right after the match is removed from qrcode2. The
        // search stops at that first matching block.
        if (checknsw) {
            for (i in blocktextlist.indices) {
                Log.d(TAG, "getreceiveraddress: firsthalfaddress = $firsthalfaddress");
                Log.d(TAG, "getreceiveraddress: blocktextlist[i] = ${blocktextlist[i]}");
                val k = blocktextlist[i].indexOf(firsthalfaddress);
                Log.d(TAG, "getreceiveraddress: k = $k");
                if (k < 0) {
                    continue;
                }
                Log.d(TAG, "getreceiveraddress: i = ${blocktextlist[i]}");
                if (i < blocktextlist.size - 3) {
                    Log.d(TAG, "getreceiveraddress: i+3 = ${blocktextlist[i + 3]}");
                    val l = blocktextlist[i + 3].indexOf("nsw")
                    if (l >= 0) {
                        Log.d(TAG, "getreceiveraddress: l = $l");
                        qrcode2 = qrcode2.replace(blocktextlist[i + 1], "");
                    }
                }
                break;
            }
        }

        if (checknsw) {
            // When more than 20 characters follow the street word, the suburb is cut out of the
            // rest; otherwise everything after the street word is used.
            if (streetposition < qrcode2.length - 20) {
                Log.d(TAG, "getreceiveraddress: streetposition < qrcode.length - 20")
                Log.d(TAG, "getreceiveraddress: streetposition = $streetposition")
                var mystring = qrcode2.substring(streetposition + 19, streetposition + 19);
                Log.d(TAG, "getreceiveraddress: mystring = $mystring")

                for (i in myStringArray.indices) {
                    if (myStringArray[i] != mystring) {
                        Log.d(TAG, "<> secondhalfaddress = $secondhalfaddress");
                        Log.d(TAG, "getreceiveraddress: qrcode.length = ${qrcode2.length}");
                        mystring = qrcode2.substring(streetposition + 20, streetposition + 20 + 1);
                        var qrindex = streetposition + 20;
                        while ((mystring != "") || (mystring != "\n")) {
                            qrindex++;
                            if (qrindex != qrcode2.length) {
                                mystring = qrcode2.substring(qrindex, qrindex + 1);
                            } else {
                                break;
                            }
                        }
                        secondhalfaddress = qrcode2.substring(streetposition, qrindex);
                    } else {
                        if (streetposition > qrcode2.length - 32) {
                            secondhalfaddress = qrcode2.substring(streetposition, qrcode2.length - 1);
                        } else {
                            secondhalfaddress = qrcode2.substring(streetposition, streetposition + 32);
                        }
                        break;
                    }
                }

                // A four-digit postcode between letters, with commas and spaces allowed around the
                // digits, is searched for anywhere in qrcode2; when it lies after the street word
                // the suburb ends there, keeping the letter just before the digits.
                var postcoderegex = getMatch("[a-z]([,]*)([ ]*)[0-9][0-9][0-9][0-9]([,]*)([ ]*)[a-z]", qrcode2)
                Log.d(TAG, "getreceiveraddress: find findstr");
                if (postcoderegex != null) {
                    Log.d(TAG, "getreceiveraddress: find postcoderegex");
                    val mypostcode = postcoderegex.trim { it <= ' ' };
                    Log.d(TAG, "mypostcode = $mypostcode");
                    val postcodeindex = qrcode2.indexOf(mypostcode)
                    Log.d(TAG, "getaddress: postcodeindex = $postcodeindex");
                    if (postcodeindex > streetposition) {
                        Log.d(TAG, "getaddress: 3");
                        secondhalfaddress = qrcode2.substring(streetposition, postcodeindex + 1);
                        Log.d(TAG, "getaddress: secondhalfaddress $secondhalfaddress");
                    } else {
                        secondhalfaddress = qrcode2.substring(streetposition, streetposition + 21)
                        Log.d(TAG, "aaabbb getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                        mystring = qrcode2.substring(streetposition + 20, streetposition + 20 + 1);
                        var qrindex = streetposition + 20;
                        while ((mystring != "") || (mystring != "\n")) {
                            qrindex++;
                            if (qrindex != qrcode2.length) {
                                mystring = qrcode2.substring(qrindex, qrindex + 1);
                            } else {
                                break;
                            }
                        }
                        secondhalfaddress = qrcode2.substring(streetposition, qrindex);
                        Log.d(TAG, "aaabbbbbb getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                    }
                } else {
                    Log.d(TAG, "getreceiveraddress: not find postcoderegex");
                    secondhalfaddress = qrcode2.substring(streetposition, streetposition + 20)
                    Log.d(TAG, "aaabbbccc getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                    mystring = qrcode2.substring(streetposition + 20, streetposition + 20 + 1);
                    var qrindex = streetposition + 20;
                    while ((mystring != "") || (mystring != "\n")) {
                        qrindex++;
                        if (qrindex != qrcode2.length) {
                            mystring = qrcode2.substring(qrindex, qrindex + 1);
                        } else {
                            break;
                        }
                    }
                    secondhalfaddress = qrcode2.substring(streetposition, qrindex);
                    Log.d(TAG, "aaabbbcccddd getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                }
                Log.d("secondhalfaddress", "<20 secondhalfaddress = $secondhalfaddress");
            } else {
                secondhalfaddress = qrcode2.substring(streetposition, qrcode2.length)
                Log.d(TAG, ">=20 secondhalfaddress = $secondhalfaddress aaa");
            }

            Log.d("secondhalfaddress", "secondhalfaddress = $secondhalfaddress");
            // A unit written as u followed by a number is removed from the suburb part, or failing
            // that the first digits-then-letters token, such as "3b".
            var unitregex = getMatch("u([ ]*)([\\d]+[a-z]*)", secondhalfaddress)
            Log.d(TAG, "getreceiveraddress: unitpattern2 aaa");
            if (unitregex != null) {
                Log.d(TAG, "getreceiveraddress: unitpattern2 bbb");
                var mytempstr = unitregex.trim { it <= ' ' };
                if (mytempstr != null) {
                    secondhalfaddress = secondhalfaddress.replace(mytempstr, " ").lowercase();
                    Log.d(TAG, "getreceiveraddress: unitregex = $unitregex");
                    Log.d(TAG, "getreceiveraddress: mytempstr = $mytempstr");
                    Log.d(TAG, "getreceiveraddress: secondhalfaddress = $secondhalfaddress");
                }
            } else {
                unitregex = getMatch("([\\d]+[a-z]+)", secondhalfaddress)
                if (unitregex != null) {
                    var mytempstr = unitregex.trim { it <= ' ' };
                    if (mytempstr != null) {
                        secondhalfaddress = secondhalfaddress.replace(mytempstr, " ").lowercase();
                    }
                }
            }

        } else {
            Log.d(TAG, "aaa bbb qrcode4 = $secondhalfaddress");
            Log.d(TAG, "aaa bbb secondhalfaddress = $secondhalfaddress");
        }

        // Punctuation and label remains are removed one by one; each replace works on text that is
        // already lowercase.
        secondhalfaddress = secondhalfaddress.replace(",", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("to:", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace(":", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace(".", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("to:", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("+", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("o/n", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("attn:", "").lowercase();
        Log.d(TAG, "getreceiveraddress: aaa secondhalfaddress = $secondhalfaddress");
        // The city word is kept when it belongs to one of the two longer place names checked
        // first, or when the 2000 postcode also appears; in every other case all its occurrences
        // are removed.
        when {
            secondhalfaddress.indexOf("north sydney") >= 0 -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc");
            }
            secondhalfaddress.indexOf("sydney olympic park") >= 0 -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc");
            }
            secondhalfaddress.indexOf("sydney") >= 0 && secondhalfaddress.indexOf("2000") >= 0  -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc");
            }
            else -> {
                Log.d(TAG, "getreceiveraddress: aaa bbb ccc ddd");
                secondhalfaddress = secondhalfaddress.replace("sydney", "").lowercase();
            }
        }
        secondhalfaddress = secondhalfaddress.replace("au syd mas", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("au syd syd", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("australia aus", "").lowercase();
        secondhalfaddress = secondhalfaddress.replace("australia", "").lowercase();
        Log.d(TAG, "aaa secondhalfaddress = $secondhalfaddress");
        // Everything from the state abbreviation, or failing that from " au", is cut off, provided
        // it is found past position 0.
        if (secondhalfaddress.indexOf("nsw") > 0) {
            secondhalfaddress = secondhalfaddress.substring(0, secondhalfaddress.indexOf("nsw"));
        } else if (secondhalfaddress.indexOf(" au") > 0) {
            secondhalfaddress = secondhalfaddress.substring(0, secondhalfaddress.indexOf(" au"));
        }

        Log.d("secondhalfaddress", "aaabbb secondhalfaddress = $secondhalfaddress");
        var unitpattern: String?
        unitpattern = getMatch("[\\d]+", secondhalfaddress)
        if (unitpattern != null) {
            Log.d("find number", "find number : $unitpattern");
            var mytempstr = unitpattern.trim { it <= ' ' };
            Log.d(TAG, "mytempstr: $mytempstr ");
            secondhalfaddress = secondhalfaddress.replace(mytempstr, " ").lowercase();
            Log.d(TAG, "secondhalfaddress: $secondhalfaddress ");
        }

        Log.d("secondhalfaddress", "bbb secondhalfaddress = $secondhalfaddress");
        var returnstr = secondhalfaddress.trim { it <= ' ' };
        returnstr = returnstr.replace("house","").lowercase();
        Log.d(TAG, "original returnstr: $returnstr");
        // mark line breaks so that only the first line is kept
        val matched = returnstr.replace("\n", " kang ").lowercase();
        Log.d(TAG, "new returnstr: $matched");
        // The cut happens only when the marker lies past position 3; otherwise returnstr keeps its
        // text with the line breaks in place.
        tempindex = matched.indexOf("kang");
        if (tempindex > 3) {
            returnstr = matched.substring(0, tempindex)
            Log.d(TAG, "new returnstr: $returnstr");
        }

        Log.d("secondhalfaddress", "ccc secondhalfaddress = $returnstr");

        // The result has the form "<number and street>,<suburb>".
        myaddress = "$firsthalfaddress,$returnstr"
        Log.d("myaddress", "myaddress = $myaddress");
    } else {
        myaddress = "";
    }

    var maddress = myaddress;
    // Trims trailing digits from the result: the scan goes back from the last character while it
    // sees digits and cuts after the first non-digit. Example: "12 ab street,cd 2000" becomes "12
    // ab street,cd " with its trailing space; a result that does not end in a digit is left as it
    // is.
    var j = maddress.length - 1;
    Log.d(TAG, "getreceiveraddress: k = $j")
    for (i in j downTo 0) {
        Log.d(TAG, "getreceiveraddress: myaddress[jj] = ${maddress[i]}")
        val g = mynumberarray.indexOf("${maddress[i]}");
        Log.d(TAG, "getreceiveraddress: g = $g")
        if (g >= 0) {
            Log.d(TAG, "getreceiveraddress: myaddress[jj] = ${maddress[i]}")
        } else {
            Log.d(TAG, "getreceiveraddress: not include")
            if (i <= maddress.length - 2) {
                maddress = maddress.substring(0, i + 1);
            }
            Log.d(TAG, "getreceiveraddress: myaddress = $maddress")
            break;
        }
    }

    myaddress = maddress;
    return myaddress;
}
