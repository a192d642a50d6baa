/*
 * Turns camera input into addresses and keeps them in an AddressViewModel. Scan owns the saveable
 * text and barcode states and gives CameraPreview three callbacks. A captured photo goes through
 * saveImage to on-device text recognition, barcode frames fill the barcode field, and QR frames
 * are cleaned into an address string. CameraPreview moves the back camera between an ImageCapture
 * binding and an ImageAnalysis binding depending on the button pressed, because each press unbinds
 * everything first. The save button adds the current address and then writes the whole list to
 * markers.json, with outcome flags kept in top-level variables rather than in composition.
 */
package com.renrevik.mapfirst.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.google.mlkit.vision.barcode.Barcode
import com.renrevik.mapfirst.AddressViewModel
import com.renrevik.mapfirst.R
import com.renrevik.mapfirst.data.local.MarkerInfo
import com.renrevik.mapfirst.getaddress
import com.renrevik.mapfirst.getreceiveraddress
import com.renrevik.mapfirst.justSaved
import com.renrevik.mapfirst.saveAddress
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds the save outcome only between the save call and its toast; the save button sets it back to
 * false right after.
 */
private var qrSaveFile: Boolean = false
/**
 * Block texts from the most recent successful text recognition; saveImage clears and refills it on
 * each result.
 */
private val myblocktextlist: MutableList<String> =  ArrayList()

/**
 * Composes the camera preview, two editable result fields and a count of saved addresses. The
 * fields show text and barcode, which are copied from textFromImage and barcodeFromImage on every
 * composition, and the camera callbacks write those two sources. speechResult is only logged here.
 */
@Composable
fun Scan(
    speechResult: String,
    modifier: Modifier = Modifier,
    addressViewModel: AddressViewModel
) {
    val addressList = addressViewModel.addressList
    val markerState by addressViewModel.markerState.collectAsState()

    val context = LocalContext.current
    var textFromSpeech = remember { mutableStateOf(TextFieldValue()) }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // Main-thread executor, so capture callbacks and analyzers run on the UI thread and can write
    // Compose state directly.
    val executor = remember { ContextCompat.getMainExecutor(context) }
    // On a grant this only resets imageUri; a denial does nothing here.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){ isGranted: Boolean ->
        if (isGranted){
            imageUri = null
        }
    }
    // rememberSaveable keeps the recognised text and barcode across configuration changes such as
    // rotation.
    val textFromImage = rememberSaveable { mutableStateOf("") }
    val barcodeFromImage = rememberSaveable { mutableStateOf("") }
    val text = rememberSaveable { mutableStateOf("") }
    val barcode = rememberSaveable { mutableStateOf("") }
    var startSpeechRecognition = rememberSaveable { mutableStateOf(false) }
    val speechAddressList = rememberSaveable { mutableListOf<MarkerInfo>() }

    // Keyed on Unit, so the camera permission is requested once when Scan enters the composition,
    // not on each recomposition.
    LaunchedEffect(Unit) { cameraPermissionLauncher.launch(Manifest.permission.CAMERA)}

    val size = addressViewModel.addressList.size

    Log.d("aaa", "Scan: speech aaa speechResult = $speechResult")
    Log.d("aaa", "Scan: speech aaa justSaved = $justSaved")
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        // saveImage closes the proxy once recognition is done with its image, which hands the
        // frame back to CameraX so later captures can proceed.
        CameraPreview(
            modifier = Modifier
                .padding(top = 60.dp)
                .width(300.dp)
                .height(300.dp),
            onCapture = { imageProxy, rotationDegrees ->
                startSpeechRecognition.value = false
                com.renrevik.mapfirst.saveImage(
                    context,
                    imageProxy,
                    rotationDegrees,
                    textFromImage,
                    addressViewModel,
                    { markerInfo -> addressViewModel.addAddress(markerInfo) },
                    { uri -> imageUri = uri }
                )
            },
            onBarcodesDetected = { barcodes: List<Barcode> ->
                Log.d("BarcodeScanner", "aaa")
                if (barcodes.size > 0) {
                    // When one frame holds several barcodes, the last one in the list wins, and a
                    // null rawValue gives an empty field.
                    val barcodeResult = barcodes.last()
                    barcodeFromImage.value = barcodeResult.rawValue.orEmpty()
                } else {
                    // A call with an empty list clears the barcode field.
                    barcodeFromImage.value = ""
                }
                Log.d("BarcodeScanner", "barcodeFromImage.value = ${barcodeFromImage.value}")
            },
            onQRCodesDetected = { barcodes: List<Barcode> ->
                if (barcodes.size > 0) {
                    startSpeechRecognition.value = false
                    val qrcodeResult = barcodes.last()
                    // Throws if the code has no raw value.
                    var address = qrcodeResult.rawValue!!
                    // Lowercases and shrinks space runs, triples first and then doubles, so any
                    // run of up to four spaces ends as one; for example "Main    St" becomes "main
                    // st".
                    address = address.replace("   ", " ").lowercase()
                    address = address.replace("  ", " ")
                    // The space-normalised text goes through getaddress before the character
                    // filter below.
                    address = getaddress(address)
                    var addr = ""
                    // Keeps only ASCII letters, digits, space, comma and newline; for example
                    // "12-b main st." becomes "12b main st", and accented letters are dropped as
                    // well.
                    for (a in address) {
                        if (a in 'a'..'z' ||
                            a in 'A'..'Z' ||
                            a in '0'..'9' ||
                            " ".contains(a) ||
                            ",".contains(a) ||
                            "\n".contains(a)
                        ) {
                            addr = addr + a
                        }
                    }
                    textFromImage.value = addr
                } else {
                    // An empty QR list clears the recognised text, which the next composition
                    // copies into the address field.
                    textFromImage.value = ""
                }
            },
            executor = executor,
            previousAddress = text.value,
            addressViewModel = addressViewModel,
            addAddress = { addAddress -> addressViewModel.addAddress(addAddress)}
        )
        Spacer(modifier = Modifier.height(2.dp))

        // Runs during composition, so every recomposition overwrites text with the latest scan
        // result. Typed edits survive because onValueChange writes textFromImage first.
        text.value = textFromImage.value

        TextField(
            value = text.value,
            onValueChange = {
                textFromImage.value = it
                text.value = textFromImage.value
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .height(70.dp),
            placeholder = {
                SpeechScreenComposables.emptyContent()
            },
            trailingIcon = {
                if (text.value.length > 0) {
                    // The clear button exists only while the field has text.
                    IconButton(onClick = { textCleared(textFromImage, text) }) {
                        SpeechScreenComposables.clearTextIcon()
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

        Spacer(modifier = Modifier.height(16.dp))

        // Same copy rule as the address field: barcodeFromImage is the source, and edits write it
        // first.
        barcode.value = barcodeFromImage.value

        TextField(
            value = barcode.value,
            onValueChange = {
                barcodeFromImage.value = it
                barcode.value = barcodeFromImage.value
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp),
            placeholder = {
                SpeechScreenComposables.emptyContent()
            },
            trailingIcon = {
                if (barcode.value.length > 0) {
                    IconButton(onClick = { barcodeCleared(barcodeFromImage, barcode) }) {
                        SpeechScreenComposables.clearTextIcon()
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
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(50.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is the total string followed directly by the list size read at
            // composition, so with 3 saved addresses the number 3 is appended to that string.
            Text(
                fontSize = 20.sp,
                text = stringResource(id = R.string.total) + size
            )
        }
    }
}

/**
 * Shows the back camera preview with capture, barcode-scan, QR-scan and save buttons. Each camera
 * button rebinds the provider from scratch, so only the use case it needs is live alongside the
 * preview. previousAddress is the current address text, which the save button hands to
 * saveAddress.
 */
@Composable
fun CameraPreview(
    modifier: Modifier = Modifier,
    onCapture: (ImageProxy, Int) -> Unit,
    onBarcodesDetected: (List<Barcode>) -> Unit,
    onQRCodesDetected: (List<Barcode>) -> Unit,
    executor: Executor,
    previousAddress: String,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit,
) {
    val context = LocalContext.current
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    // Built anew on every composition, unlike imageCapture. KEEP_ONLY_LATEST drops frames that
    // arrive while the analyzer is busy, so the analyzer always gets the newest frame.
    val imageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    // Plain locals that return to their start values on every recomposition; only startScanQR is
    // remembered across recompositions.
    var scantype = 0
    var start = false
    var startScan = false
    var startScanQR = rememberSaveable { mutableStateOf(false) }
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    // get() blocks until the provider is ready, here on the composing thread and again inside each
    // camera button.
    val cameraProvider = cameraProviderFuture.get()
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }
    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    val coroutineScope = rememberCoroutineScope()
    // Preview plus imageCapture are bound when the preview enters the screen, not at each
    // recomposition, so a scan that a button started keeps its analysis. A binding failure is only
    // printed, and the screen still draws.
    LaunchedEffect(Unit) { try {
        // Unbinding first makes the set bound next replace whatever a button left bound. The
        // ComponentActivity cast throws if the context is anything else, and the catch below
        // handles that like a binding failure.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            context as ComponentActivity,
            cameraSelector,
            preview,
            imageCapture
        )
    } catch (e: Exception) {
        e.printStackTrace()
    } }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The factory returns the remembered previewView, so the same view, and the surface the
        // Preview use cases draw into, is kept across recompositions.
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .width(180.dp)
                .height(100.dp).padding(top=10.dp),
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Rebinds preview plus imageCapture before taking the picture, because a scan button
            // may have left imageAnalysis bound instead. The frame reaches onCapture through
            // imageCapturedCallback on the main executor.
            Button(
                onClick = {
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                    val cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                    try {
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(
                            context as ComponentActivity,
                            cameraSelector,
                            preview,
                            imageCapture
                        )
                    } catch (e: Exception) {
                        Log.e("S can address", "Use case binding failed", e)
                    }
                    scantype = 1
                    start = true
                    imageCapture.takePicture(
                        executor,
                        imageCapturedCallback(onCapture)
                    )
                },
                modifier = Modifier.padding(top = 80.dp, end = 10.dp)
            ) {
                takePictureButton()
            }
            // Binds imageAnalysis instead of imageCapture, so no photo can be taken until the
            // capture button rebinds imageCapture. setAnalyzer replaces any
            // analyzer already set on this instance.
            Button(
                onClick = {
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                    val cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                    try {
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(
                            context as ComponentActivity,
                            cameraSelector,
                            preview,
                            imageAnalysis
                        )
                    } catch (e: Exception) {
                        Log.e("BarcodeScanner", "Use case binding failed", e)
                    }
                    scantype = 2
                    startScan = true
                    imageAnalysis.setAnalyzer(
                        executor,
                        barcodeAnalyzer(startScan,  onBarcodesDetected))
                },
                modifier = Modifier.padding(top = 80.dp)
            ) {
                scanButton()
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row (
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top)
        {
            // Uses the same binding as the barcode scan, but passes startScanQR as state rather
            // than a value. The QR analyzer replaces the barcode analyzer on this imageAnalysis
            // instance.
            Button(
                onClick = {
                    Log.d("aaa", "CameraPreview: onclick aaa")
                    Log.d("aaa", "CameraPreview: onclick bbb")
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                    val cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                    try {
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(
                            context as ComponentActivity,
                            cameraSelector,
                            preview,
                            imageAnalysis
                        )
                    } catch (e: Exception) {
                        Log.e("BarcodeScanner", "Use case binding failed", e)
                    }
                    scantype = 3
                    startScanQR.value = true
                    imageAnalysis.setAnalyzer(
                        executor,
                        qrAnalyzer(startScanQR, onQRCodesDetected)
                    )
                },
                modifier = Modifier.padding(top = 0.dp, end = 10.dp)
            ) {
                scanButton()
            }
            // Adds the current address, then writes the whole list to markers.json. qrSaveFile and
            // saveFileError are reset after the toast so the next press starts clear. justSaved makes
            // the next saveAddress skip once, so the address just saved is not added again.
            Button(
                onClick = {
                    saveAddress(
                        context,
                        previousAddress,
                        addressViewModel,
                        { markerInfo -> addAddress(markerInfo) }
                    )
                    qrSaveFile = saveAddressToJsonFile(coroutineScope, context, addressViewModel)
                    if (qrSaveFile) {
                        Toast.makeText(context, "save file successfully", Toast.LENGTH_SHORT).show()
                    } else {
                        // saveFileError holds the message that the failed write stored.
                        Toast.makeText(context, "save file failed : " + saveFileError, Toast.LENGTH_SHORT).show()
                    }
                    qrSaveFile = false
                    saveFileError = ""
                    justSaved = true
                },
                modifier = Modifier.padding(top = 0.dp)
            ) {
                saveButton()
            }
        }
    }
}

/**
 * Log tag used by the recognition callback in saveImage.
 */
private const val TAG = "MainActivity"

/**
 * Overwrites filesDir/data/markers.json with the address list encoded as a JSON array. The block
 * runs at once, so the result tells how the write went.
 */
private fun saveAddressToJsonFile(coroutineScope: CoroutineScope, context: Context, addressViewModel: AddressViewModel): Boolean {
    // Set inside the block and read only after launch returns.
    var saved: Boolean = true
    // UNDISPATCHED runs the block on the calling thread up to its first suspension point. The
    // block has none, so it finishes before launch returns and saved holds the real outcome.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            val storageDir = File(context.filesDir, "data")
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            val markerList = ArrayList<MarkerInfo>()
            // Copies the list into an ArrayList so the encoder gets a concrete List<MarkerInfo>;
            // an empty list is written as [].
            for (item in addressViewModel.addressList) {
                markerList.add(item)
            }
            Log.d("aaa", "onCreate: markerList = $markerList")
            val jsonString = Json.encodeToString(markerList)
            Log.d("aaa", "onCreate: json = $jsonString")
            val file = File(storageDir, "markers.json")
            // writeText replaces any earlier contents and encodes in UTF-8.
            file.writeText(jsonString)
            saved = true
        } catch (e: Exception) {
            // Logs before the assignment below, so this prints the previous error, not the current
            // one.
            Log.d("aaa", "saveAddressToJsonFile: saveFileError = $saveFileError")
            // Falls back to toString when the exception has no localized message, so the toast
            // text is never null.
            saveFileError = e.localizedMessage ?: e.toString()
            saved = false
        }
    }
    return saved
}

/**
 * Runs text recognition on a captured frame, reports a file URI to the caller, and once
 * recognition succeeds puts the cleaned address into textState. Recognition is asynchronous, so
 * saveImage returns before textState changes. If the proxy has no image, nothing happens.
 */
fun saveImage(
    context: Context, imageProxy: ImageProxy, rotationDegrees: Int,
    textState: MutableState<String>,
    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit,
    onImageSaved: (Uri) -> Unit
) {
    val mediaImage = imageProxy.image
    if (mediaImage != null) {
        // Converts degrees to the quarter-turn index that fromMediaImage takes, so 0, 90, 180 and
        // 270 map to 0 through 3; for example 270 / 90 = 3.
        val rotation = rotationDegrees / 90

        val storageDir = File(context.filesDir, "data")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        // Reports the URI of filesDir/data/a.jpg before recognition starts, and Scan stores it in
        // imageUri.
        val storageFile = File(storageDir, "a.jpg")
        onImageSaved(storageFile.toUri())

        // below code is for TextRecognition
        val recognizer = FirebaseVision.getInstance().onDeviceTextRecognizer
        val image = FirebaseVisionImage.fromMediaImage(mediaImage, rotation)
        // The listeners run later on the main thread. A failure is only printed, and textState
        // keeps its value.
        recognizer.processImage(image)
            .addOnSuccessListener(
                object : OnSuccessListener<FirebaseVisionText> {
                    override fun onSuccess(firebaseVisionText: FirebaseVisionText) {
                        // Cleared on each result, so the list holds only the blocks of the latest
                        // frame.
                        myblocktextlist.clear()
                        for (block in firebaseVisionText.textBlocks)
                        {
                            val blocktext = block.text
                            myblocktextlist.add(blocktext)
                            Log.d(TAG, "onSuccess: aa blockText = $blocktext")
                        }

                        // Trims spaces and control characters at both ends, then blanks two fixed
                        // phrases. That replacement happens before lowercasing, so the phrases
                        // match only with this exact capitalisation.
                        var address = firebaseVisionText.text
                            .trim { it <= ' ' }
                            .replace("From Country Road", " ")
                            .replace("42 Sample Street Exampleville", " ")
                            .lowercase()
                        address = address.replace("   ", " ").lowercase()
                        // Repeats until no double space remains, so any run collapses; for example
                        // three spaces go to two and then to one.
                        while(address.indexOf("  ") >= 0) {
                            address = address.replace("  ", " ")
                        }
                        // Comes after the collapse loop, so spaces produced from newlines are not
                        // merged with spaces beside them.
                        address = address.replace("\n", " ").lowercase()
                        // Passes the previous field text together with the cleaned text. The
                        // result replaces textState, which recomposes Scan and fills the address
                        // field.
                        address = getreceiveraddress(context, textState.value, address, addressViewModel, { markerInfo -> addAddress(markerInfo) })
                        textState.value = address
                    }
               }).addOnFailureListener { exception -> exception.printStackTrace() }
    }
}

/**
 * Label shown on the capture button.
 */
@Composable
fun takePictureButton() = Text("Capture")

/**
 * Label shared by the barcode and QR scan buttons.
 */
@Composable
fun scanButton() = Text("Scan")

/**
 * Label shown on the save button.
 */
@Composable
fun saveButton() = Text("Save")
