/*
 * Builds a Compose screen for collecting a delivery address by speech, camera capture or typing,
 * and for saving it as a map marker. SpeechRecognitionScreen owns the text state and a local list
 * of entered addresses, and passes three callbacks to SpeechScreen, which draws the buttons.
 * Pressing Save first runs the onSave callback, which adds a MarkerInfo to AddressViewModel. It
 * then writes the whole view-model list to a JSON file in app storage. The isSaved flag, set by
 * saveSpeechAddress, tells the next recognizer press not to add the same text to the list again.
 */
package com.renrevik.mapfirst.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renrevik.mapfirst.AddressViewModel
import com.renrevik.mapfirst.getLocationFromAddress
import com.renrevik.mapfirst.getreceiveraddress
import com.renrevik.mapfirst.justSaved
import com.renrevik.mapfirst.myLatitude
import com.renrevik.mapfirst.myLongitude
import com.renrevik.mapfirst.data.local.MarkerInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds the result of the latest JSON write between the call and the toast; it is reset to false
 * right after the toast is shown.
 */
private var speechSaveFile = false
private val TAG = "MainActivity"
/**
 * Hosts the address text field, the result text and the total count. The text field edits
 * textFromSpeech, and each recomposition copies that into text, so both always hold the same
 * string. addressList is a plain remembered list rather than observable state, so adding to it
 * never triggers recomposition. The "Total" line reads addressViewModel.addressList.size during
 * composition, so it counts saved markers rather than addressList entries.
 */
@Composable


fun SpeechRecognitionScreen(
    speechResult: String,
    modifier: Modifier = Modifier,
    addressViewModel:AddressViewModel,
    onStartSpeechRecognition: () -> Unit

) {
    val addressList = rememberSaveable {
        mutableListOf<String>()
    }
    val context = LocalContext.current
    var textFromSpeech = rememberSaveable {
        mutableStateOf("")
    }
    var text = rememberSaveable {
        mutableStateOf("")
    }
    var isSaved = rememberSaveable {
        mutableStateOf(false)
    }
    Log.d("aaa", "SpeechRecognitionScreen: aaa speechResult = $speechResult")
    val addressListSize = addressViewModel.addressList.size
    // Runs on every recomposition, so the shown value always follows textFromSpeech, including
    // text filled in by getSpeechAddress.
    text.value = textFromSpeech.value
    if(isSaved.value){
        Log.d("aaa", "SpeechRecognitionScreen: isSaved.value = ${isSaved.value}")

    }else{
        Log.d("aaa", "SpeechRecognitionScreen: isSaved.value = ${isSaved.value}")
    }

    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = speechResult,
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        // The callbacks below share isSaved: capture clears it, save sets it through
        // saveSpeechAddress, and the recognizer callback reads it to avoid adding the same text to
        // addressList twice.
        SpeechScreen(
            modifier = Modifier
                .padding(bottom = 16.dp)
                .width(300.dp),
            onCapture = { //on the capture button press
                isSaved.value = false
                getSpeechAddress(context, textFromSpeech, speechResult, addressViewModel)

            },
            addressViewModel = addressViewModel,
            previousAddress = text.value,
            onSpeechRecognition = { //on the speech button press
                if (isSaved.value) {
                    // The text was already added by onSave, so only the flag is cleared here
                    // before the recognizer restarts.
                    isSaved.value = false
                } else {
                    // Empty text is never added, so pressing the recognizer on a blank field adds
                    // nothing to the list.
                    if (text.value.length > 0) {
                        addressList.add(text.value)
                    }
                }
                Log.d(
                    "aaa",
                    "SpeechRecognitionScreen: addressList.tostring = ${addressList.toString()}"
                )
                onStartSpeechRecognition()
            },
            onSave = { //on the save button press
                if (text.value.length > 0) {
                    addressList.add(text.value)
                }

                try {
                    // Normalizes the address before it is geocoded and stored. For example, " 12
                    // Main St,\n Oslo " is trimmed, lowercased and stripped of the newline to
                    // become "12 main st, oslo", and the ", " is then collapsed to give "12 main
                    // st,oslo".
                    val simpAddress = text.value.trim().lowercase().replace("\n", "").replace(", ", ",")

                    Log.d(TAG, "saveAddress: tempaddress = ${simpAddress}")

                    // The marker starts at 0.0, 0.0 and keeps those coordinates when the address
                    // cannot be resolved.
                    val marker = MarkerInfo(0.0, 0.0, simpAddress)
                    // Use the address's coordinates when it can be resolved

                    if (getLocationFromAddress(context, simpAddress)) {
                        // Copies the shared myLatitude and myLongitude values, read only after
                        // getLocationFromAddress returns true.
                        marker.latitude = myLatitude
                        marker.longitude = myLongitude
                    }
                    // This must run before saveSpeechAddressToJsonFile in the Save button, so that
                    // the new marker is part of the file that gets written.
                    addressViewModel.addAddress(marker)
                    val formatter = SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss",
                        Locale.ENGLISH
                    ).format(Date().time)
                    Log.d(TAG, "saveAddress: aaa tempaddress = ${simpAddress}")
                } catch (e: Exception) {

                }
                Log.d(
                    "aaa",
                    "SpeechRecognitionScreen: addressList.size = ${addressList.size}"
                )
                saveSpeechAddress(isSaved,addressList.toString())

            },
        )
        TextField(
            value = text.value,
            onValueChange = { newText ->
                textFromSpeech.value = newText
                    text.value = newText

            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 16.dp)
                .height(90.dp),

            placeholder = { Text("Please enter address..") },
            trailingIcon = {
                if (text.value.length > 0) {
                    // Clears both states together, for the same reason that typing updates both.
                    IconButton(onClick = {
                        // clear the text field
                        textFromSpeech.value = ""
                        text.value = ""
                    }) {
                        Icon(
                            imageVector = Icons.Default.Clear,
                            contentDescription = null
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = true,
                keyboardType = KeyboardType.Text
            ),
            singleLine = false,
            maxLines = 5,
        )


        Text(
            text = "Total : $addressListSize",
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}


/**
 * Lays out the recognizer, capture and save buttons in a column and forwards their presses to the
 * caller. The Save handler also writes the JSON file, shows a toast with the outcome, and then
 * resets the shared status values.
 */
@Composable
fun SpeechScreen(
    modifier: Modifier = Modifier,
    onCapture: () -> Unit,
    addressViewModel: AddressViewModel,
    previousAddress: String,
    onSpeechRecognition: () -> Unit,
    onSave: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top, // Set the vertical arrangement to Top
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(20.dp)) // Add a spacer to push the buttons downward
        Button(
            onClick = onSpeechRecognition,
            modifier = Modifier.padding(top = 0.dp)
        ) {
            Text("Start Recognizer")
        }
        Spacer(modifier = Modifier.height(20.dp))
        Button(
            onClick = onCapture,
            modifier = Modifier.padding(top = 0.dp)
        ) {
            Text("Camera Capture")
        }
        Spacer(modifier = Modifier.height(20.dp))
        Button(
            onClick = {
                Log.d("aaa", "SpeechScreen: aaa")
                onSave()
                speechSaveFile = saveSpeechAddressToJsonFile(scope, context, addressViewModel)
                if (speechSaveFile) {
                    Toast.makeText(context, "save file successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "save file failed : $saveFileError", Toast.LENGTH_SHORT)
                        .show()
                }
                speechSaveFile = false
                saveFileError = ""
                justSaved = true

            },
            modifier = Modifier.padding(top = 0.dp)
        ) {
            Text("Save")
        }
        Spacer(modifier = Modifier.height(20.dp))

    }

}

/**
 * Only raises the saved flag and logs the address string; no data is stored here.
 */
fun saveSpeechAddress(saveState: MutableState<Boolean>,address: String) {

    saveState.value = true
    Log.d("aaa", "saveAddress: ${address}")

}

/**
 * Replaces the current text with the value returned by getreceiveraddress, which is given the
 * current text, the speech result and the view model.
 */
private fun getSpeechAddress(
    context: Context,
    textState: MutableState<String>,
    address: String,
    addressViewModel: AddressViewModel,

    ) {
    textState.value = getreceiveraddress(context, textState.value, address, addressViewModel) {
    }

}


/**
 * Serializes every marker in addressViewModel.addressList with kotlinx Json and writes the result
 * to files/data/markers.json in app storage. Each call replaces the whole file. On failure it
 * records the error message in saveFileError and returns false.
 */
private fun saveSpeechAddressToJsonFile(
    scope: CoroutineScope,
    context: Context,
    addressViewModel: AddressViewModel,
): Boolean {
    var saved = true
    // UNDISPATCHED runs the block at once on the calling thread. Because the body has no
    // suspension point, the try block completes before saved is returned.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            val dir = File(context.filesDir, "data")
            if (!dir.exists()) {
                // Creates the data folder on first use, since writeText does not create missing
                // parent folders.
                dir.mkdirs()
            }
            // Copies the view-model list into an ArrayList, so the encoder works on a concrete
            // list of MarkerInfo.
            val markerList = ArrayList<MarkerInfo>()
            for (marker in addressViewModel.addressList) {
                markerList.add(marker)
            }
            Log.d("aaa", "onCreate: markerList = ${markerList}")
            val json = Json.encodeToString(markerList)
            Log.d("aaa", "onCreate: json = ${json}")

            val file = File(dir, "markers.json")
            file.writeText(json)
            saved = true

        } catch (e: Exception) {
            Log.d("aaa", "saveAddressToJsonFile: saveFileError = ${saveFileError}")
            // Falls back to toString when the exception has no localized message, so the toast
            // never shows "null".
            saveFileError = e.localizedMessage ?: e.toString()
            saved = false
        }
    }
    return saved
}
