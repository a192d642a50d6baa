package com.renrevik.mapfirst

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties
import com.renrevik.mapfirst.ui.theme.MapFirstTheme
import java.util.Locale

/**
 * Stays 0.0 until a lookup succeeds. A failed lookup leaves the previous coordinates in place.
 */
var myLatitude: Double = 0.0
var myLongitude: Double = 0.0

@Composable
fun GreetingPreview() {
    MapFirstTheme {
        }
}


/**
 * The blocking getFromLocationName overload is deprecated on newer Android API levels.
 */
@Suppress("DEPRECATION")
fun getLocationFromAddress(context: Context, strAddress: String?): Boolean {
    val coder = Geocoder(context, Locale.ENGLISH)
    var address: List<Address>?
    var pass=true
    try {
        // A null address throws at the !! and an empty result list throws at the index below; the
        // catch turns both into false.
        address = coder.getFromLocationName(strAddress!!, 1)
        if (address == null) {
            pass=false
        } else {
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
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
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
