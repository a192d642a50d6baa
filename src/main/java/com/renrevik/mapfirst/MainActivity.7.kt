package com.renrevik.mapfirst

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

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

  // A denied permission leaves all state unchanged; a grant only resets imagePath.
  val cameraPermissionLauncher =  rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission(),
  ) { isGranted ->
    if (isGranted) {
      imagePath.value = null
    }
  }

  // These use rememberSaveable, so the address input, barcode and flag survive configuration
  // changes, while textFieldValue and imagePath are reset.
  val scan = rememberSaveable { mutableStateOf("") }
  val scanBarcode = rememberSaveable { mutableStateOf("") }
  var editTextAddress by rememberSaveable { mutableStateOf("") }
  var editTextBarcode by rememberSaveable { mutableStateOf("") }
  val showMarkerList = rememberSaveable { mutableStateOf(false) }

  // Ask for the camera permission once, on first composition
  LaunchedEffect(Unit) {
    cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
  }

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
      // Only this button sets the flag, and nothing in this function clears it, so address
      // recomputation stays on once speech has been started.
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

    // While the flag is set, this runs on every recomposition. It recomputes the field text from
    // scan.value and speechResult, so any value put only into editTextAddress is replaced on the
    // next pass.
    if (showMarkerList.value) {
      Log.d("aaa", "Scan: ${scan.value}")
      editTextAddress = getreceiveraddress(context, scan.value, speechResult, addressViewModel) { }
    }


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
    // scanBarcode is the saved source of truth; editTextBarcode is re-read from it on every
    // recomposition, so both writes below must stay paired.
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
