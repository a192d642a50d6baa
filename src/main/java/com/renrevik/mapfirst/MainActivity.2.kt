package com.renrevik.mapfirst

import android.Manifest
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import java.io.IOException
import java.util.Locale

private const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: Int = 1
var myDistanceList: MutableList<Float> = mutableListOf()

private val TAG: String = MainActivity::class.java.simpleName
var myLatitude: Double = 0.0
var myLongitude: Double = 0.0

val myblocktextlist = mutableListOf<String>()
private var isSnapShot = false

private val tempaddresslist = mutableListOf<String>()








@Composable
fun RequestLocationPermission(onPermissionGranted: () -> Unit) {
    val permissionsState = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )

    // Lets the effect call the newest callback without restarting when the caller passes a new
    // lambda.
    val currentOnPermissionGranted by rememberUpdatedState(onPermissionGranted) // Capture the latest lambda

    // Runs again only when the all-granted flag changes. If the flag stays false, the request is
    // not shown again.
    LaunchedEffect(permissionsState.allPermissionsGranted) {
        if (permissionsState.allPermissionsGranted) {
            currentOnPermissionGranted() // Call the captured lambda
        } else {
            permissionsState.launchMultiplePermissionRequest()
        }
    }
}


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

private val mynumberarray = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
   private const val mynumber = "0123456789"

var leftCount: Int = 0
var deliveredCount: Int = 0
var justSaved: Boolean = false
var savefile: Boolean = false


var justSpeechSaved: Boolean = false
var speechSaveFile: Boolean = false

var saveFileError: String = ""

var qrJustSaved: Boolean = false
var qrSaveFile: Boolean = false

suspend fun getLastKnownLocation(context: Context): Location? {
    val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    // Any failure, including missing permission, becomes null. lastLocation can also give null
    // when no fix is cached, so callers must handle null.
    return try {
        fusedLocationClient.lastLocation.await()
    } catch (e: Exception) {
        null
    }
}


@Throws(IOException::class)
fun getAddressFromLatLng(context: Context, latLng: LatLng): String {
    val geocoder = Geocoder(context, Locale.getDefault())
    // Asks for at most one result. This call may throw IOException when geocoding is unavailable,
    // and that is passed on to the caller.
    val addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
    // A null or empty result list and a null first address line all give the same fallback text.
    return if (!addresses.isNullOrEmpty()) {
        addresses[0].getAddressLine(0) ?: "Unknown Address"
    } else "Unknown Address"
}





// Custom Saver for SnapshotStateList<LatLng>
fun latLngListSaver(): Saver<SnapshotStateList<LatLng>, List<Pair<Double, Double>>> {
    // Saves each point as a latitude/longitude pair and rebuilds a new state list in the same
    // order.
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
 * Stores the start values in the shared myLatitude and myLongitude, waits, then tests whatever
 * those variables hold after the wait. iTimeoutSeconds * 1000L is computed as a Long, so 5 gives
 * 5000 ms with no Int overflow. A zero or negative value means no wait.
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

    // Failure is reported only when boolnotToastForEachCheck is true. The result is returned
    // either way.
    if (!coordinatesReceived && boolnotToastForEachCheck) {
        Toast.makeText(context, "No GPS coordinates, Please try again!", Toast.LENGTH_SHORT).show()
    }

    return coordinatesReceived
}
