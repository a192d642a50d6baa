/*
 * Shows a list of saved address markers and a detail view for one of them, inside a scaffold whose
 * top bar changes with the current route. ListScreen hosts two routes, "list" and "item". Tapping
 * a card stores its position in itemIndex and opens "item", where the bar offers delete and a
 * geocoding refresh of the opened entry through AddressViewModel. Markers are read from
 * filesDir/data/markers.json by loadData and written there as JSON by saveAddressToJsonFile. The
 * top-level vars itemIndex, isRefreshScreen and newAddress carry state between composables outside
 * Compose state, so writing them does not by itself trigger recomposition.
 */
package com.renrevik.mapfirst.ui

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renrevik.mapfirst.AddressViewModel
import com.renrevik.mapfirst.R
import com.renrevik.mapfirst.data.local.MarkerInfo
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Position in the list of the card last tapped with a non-empty address; written by AddressCard.
 */
var itemIndex: Int = 0
/**
 * When true, the list route shows the in-memory list without loading from or saving to the file.
 * Each write to it in this file sets it to false.
 */
var isRefreshScreen: Boolean = false
/**
 * Latest text typed in DetailScreen's field, updated on each edit.
 */
var newAddress = ""

/**
 * Geocodes strAddress into the two holders and reports success. A match puts its coordinates into
 * theLatitude and theLongitude and returns true. A null result gives false. A null strAddress, an
 * empty match list (address[0] then throws) or a geocoder error is caught and also gives false,
 * and the holders are left unchanged. The call may block on the network, which is why ListAppBar
 * runs it on Dispatchers.IO.
 */
@SuppressLint("DefaultLocale")
fun getLocationFromAddress(
    theLatitude: Ref.DoubleRef,
    theLongitude: Ref.DoubleRef,
    context: Context,
    strAddress: String?
): Boolean {
    val coder = Geocoder(context, Locale.ENGLISH)
    var address: List<Address>?
    Log.d("aaa", "getLocationFromAddress: strAddress = " + strAddress)
    try {
        // May throw an IOException
        address = coder.getFromLocationName(strAddress!!, 1)
        if (address != null) {
            val location = address[0]
            theLatitude.element = location.latitude
            theLongitude.element = location.longitude
            return true
        } else {
            return false
        }
    } catch (ex: Exception) {
        return false
    }

}

/**
 * Replaces the view model's list with the markers stored in filesDir/data/markers.json. The
 * directory is created if missing, so the path exists for later saves. If the file is absent, the
 * list is left as it is. Example: a file holding two markers empties addressList and then adds
 * both, in file order, through addAddress.
 */
fun Context.loadData(
    addressViewModel: AddressViewModel
) {
    val directory = File(filesDir, "data")
    if (!directory.exists()) {
        directory.mkdirs()
    }
    val fileObj = File(directory, "markers.json")
    if (fileObj.exists()) {
        val fileContents = fileObj.readText()
        val markerList: List<MarkerInfo> = Json.decodeFromString(fileContents)
        Log.d("aaa", "Button clicked : markerList = " + markerList)
        // Clearing before adding means a reload does not duplicate entries already in memory.
        addressViewModel.addressList.clear()
        for (address in markerList) {
            addressViewModel.addAddress(address)
        }
    } else {
        Log.d("aaa", "Button clicked : File not found")
    }
}

// Every call rewrites the whole list to filesDir/data/markers.json, replacing any previous
// contents. The write runs at once in a coroutine on the given scope, before the result returns.
fun saveAddressToJsonFile(
    scope: CoroutineScope,
    context: Context,
    addressViewModel: AddressViewModel,
    saveFileError: Ref.ObjectRef<String>,
): Boolean {
    var result = true

    // The block has no suspension point, so UNDISPATCHED runs all of it on the caller's thread and
    // result is final when the function returns.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            // Convert the list of addresses to a JSON-formatted string
            val directory = File(context.filesDir, "data")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // Copies the entries into a plain list, so the encoded value is a snapshot of
            // addressList as it is at this moment.
            val markerList = mutableListOf<MarkerInfo>()
            for (marker in addressViewModel.addressList) {
                markerList.add(marker)
            }
            Log.d("aaa", "onCreate: markerList = " + markerList)

            val jsonString = Json.encodeToString(markerList)
            val fileObj = File(directory, "markers.json")
            // Write the JSON string to the file
            fileObj.writeText(jsonString)
            result = true
        } catch (e: Exception) {
            // localizedMessage may be null; toString then still gives the exception class name.
            saveFileError.element = e.localizedMessage ?: e.toString()
            result = false
        }
    }
    return result
}

/**
 * Top bar with a centred title. Only on the detail route (canNavigateBack) does it add back,
 * delete and refresh buttons. Delete first asks for confirmation in a dialog whose visibility is
 * held in showDialog. Confirming calls deleteDone, navigates up and closes the dialog. Refresh
 * geocodes the opened address and, when a match is found, passes the entry's id and the new
 * coordinates to refreshData.
 */
@SuppressLint("StateFlowValueCalledInComposition")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListAppBar(
    title: String,
    canNavigateBack: Boolean,
    navigateUp: () -> Unit = {},
    addressViewModel: AddressViewModel,
    modifier: Modifier = Modifier
) {
    // These holders are recreated on each recomposition. They only carry the geocoding result to
    // refreshData within one tap's coroutine.
    val theLatitude = Ref.DoubleRef()
    val theLongitude = Ref.DoubleRef()
    val thelatlng = Ref.BooleanRef()
    val context = LocalContext.current
    val showDialog = remember{ mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    TopAppBar(
        title = {
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(56.dp), contentAlignment = Alignment.Center) {
                Text(title)
            }
        },
        modifier = modifier.height(56.dp),

        navigationIcon = {
            if (canNavigateBack){
                IconButton(onClick = navigateUp ) {
                    Icon(
                        imageVector = Icons.Outlined.ArrowBack,
                        contentDescription = stringResource(id = R.string.back_button)
                    )
                }
            }
        },
        actions = {
            if (canNavigateBack) {
                IconButton(onClick = {
                    showDialog.value = true
                }) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null
                    )
                }
                IconButton(
                    onClick = {
                        // The lookup may wait on the network, so it runs off the main thread.
                        val opened = addressViewModel.openedAddress
                        scope.launch {
                            thelatlng.element = withContext(Dispatchers.IO) { getLocationFromAddress(
                                theLatitude, theLongitude,
                                context, opened.address
                            ) }
                            // An address that is not found keeps the entry's coordinates.
                            if (thelatlng.element) addressViewModel.refreshData(
                                opened.id, theLatitude.element,
                                theLongitude.element
                            )
                        }
                    }) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null
                    )
                }
                // Composed inside the actions slot and shown only while showDialog is true.
                // Tapping outside or the second button only hides it.
                if (showDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showDialog.value = false },
                        confirmButton = {
                            Button(
                                onClick = {
                                    // Action when the confirm button is clicked
                                    addressViewModel.deleteDone()
                                    navigateUp()
                                    showDialog.value = false
                                }
                            ) {
                                Text("ОК")
                            }
                        },
                        dismissButton = {
                            Button(
                                onClick = {
                                    // Action when the dismiss button is clicked
                                    showDialog.value = false
                                }
                            ) {
                                Text("Отмена")
                            }
                        },
                        title = {
                            Text("Confirmation")
                        },
                        text = {
                            Text("Удалить ${addressViewModel.openedAddress.address}?")
                        }
                    )
                }

            }
        }
    )
}


/**
 * Root screen: a Scaffold whose top bar follows the title state, plus a NavHost with the "list"
 * and "item" routes. Each route sets title while it composes, which switches ListAppBar between
 * list and detail modes. On the list route, unless a delete has just happened or isRefreshScreen
 * is set, an empty view model is first filled from the file before the list is drawn.
 */
@Composable
fun ListScreen(
    modifier: Modifier = Modifier,
    addressViewModel: AddressViewModel
) {
    val navController = rememberNavController()

    val context = LocalContext.current
    // Recreated on each recomposition with an empty message. saveAddressToJsonFile writes the
    // error text here on failure.
    val saveFileError = Ref.ObjectRef<String>()
    saveFileError.element = ""
    // rememberSaveable keeps the title across configuration changes, so the bar keeps its mode.
    val title = rememberSaveable { mutableStateOf("List") }
    val scope = rememberCoroutineScope()

    val savefile = Ref.BooleanRef()
    val isClear = rememberSaveable { mutableStateOf(false) }
    val refreshScreen = rememberSaveable { mutableStateOf(false) }


    Scaffold(
        topBar = {
                 ListAppBar(
                     canNavigateBack = title.value == "Item",
                     navigateUp = { navController.navigateUp() },
                     addressViewModel = addressViewModel,
                     title = title.value
                 )
        },
        content = { innerPadding ->

            Column() {

                NavHost(
                    navController = navController,
                    startDestination = "list"
                    ,modifier = Modifier.padding(innerPadding)
                ) {
                    composable("list") {
                        // After a delete, or with isRefreshScreen set, the list is shown as held
                        // in memory, skipping both the file load and the save step.
                        if ((addressViewModel.isDelete()) || (isRefreshScreen)) {
                            AddressList(navController, addressViewModel.addressList)

                        } else {
                            // Loading only when the list is empty means the file does not
                            // overwrite in-memory entries on every recomposition.
                            if (addressViewModel.isEmpty())
                                context.loadData(addressViewModel)
                            if (isClear.value) {
                                // The save finishes before returning, so savefile holds the real
                                // outcome. isClear is reset only on success, so after a failed
                                // save the save runs again on the next composition of this route.
                                savefile.element = saveAddressToJsonFile(
                                    scope, context,
                                    addressViewModel, saveFileError
                                )
                                if (savefile.element) {
                                    context.makeToast("Файл удален")
                                    isClear.value = false
                                } else {
                                    context.makeToast("Ошибка удаления файла " + saveFileError.element)
                                }
                            }
                            AddressList(navController, addressViewModel.addressList)
                        }
                        // Set during composition, so the top bar returns to list mode whenever
                        // this route is shown, including after back navigation.
                        title.value = "List"
                    }
                    composable("item") {

                        // The opened entry's address is the field's starting text.
                        DetailScreen( addressViewModel.openedAddress.address)
                        addressViewModel.setIsDeleteDone()
                        title.value = "Item"
                        isRefreshScreen = false
                    }
                }

            }
        }
    )
}



/**
 * Lazily composes one AddressCard per entry and passes each its position, so a tap can record
 * which entry was chosen.
 */
@Composable
fun AddressList(
    navController: NavHostController,
    addressList: MutableList<MarkerInfo>,
    modifier: Modifier= Modifier) {
    Log.d("aaa", "AddressList: aaa")
    LazyColumn(modifier = modifier) {
        itemsIndexed(
            addressList
        ) { index, address ->
            AddressCard(
                navController = navController,
                index = index,
                markerInfo = address
            )
        }

    }


}

/**
 * Card showing one entry's address. Tapping a non-empty address records its index and opens the
 * item route. Tapping an empty one shows a toast and stays on the list.
 */
@Composable
fun AddressCard(
    navController: NavHostController,
    index:Int,
    markerInfo: MarkerInfo,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val address = markerInfo.address

    Card(
        modifier = modifier,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,

        ){

            Text(
                text = markerInfo.address,
                // The padding lies inside the tap area, so that an entry with an empty address
                // can be tapped too.
                modifier = Modifier
                    .clickable {
                        if (address != "") {
                            // Set before navigating, so it already holds this position when the
                            // item route composes.
                            itemIndex = index
                            navController.navigate("item")
                            isRefreshScreen = false
                        } else {
                            context.makeToast("Адрес не задан")
                        }
                    }
                    .padding(16.dp),
                style = MaterialTheme.typography.headlineSmall
            )

        }
    }
}

/**
 * Editable multi-line field for one address. Its state starts from item and survives configuration
 * changes. Because rememberSaveable has no key here, a later change of item does not reset the
 * text. Each edit is also copied to the global newAddress. The clear icon appears only while the
 * text is non-empty.
 */
@Composable
fun DetailScreen(
    item: String,
) {
    val text = rememberSaveable {mutableStateOf(item)}

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Height is fixed at 100 dp, and maxLines caps the wrapped text at five lines.
        TextField(
            value = text.value,
            onValueChange = { text.value =it
                newAddress = text.value
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .height(100.dp),
            readOnly = false,

            textStyle = TextStyle(fontSize = 20.sp),
            placeholder = {Text("Адрес")},
            trailingIcon = {
                if (text.value.length > 0) {
                    // Clearing sets only the local text; newAddress keeps its last value until the
                    // next edit.
                    IconButton(onClick = { text.value = "" }) {
                        Icon(Icons.Default.Clear, contentDescription = "clear text")
                    }
                }
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = true,
                keyboardType = KeyboardType.Text
            ),
            singleLine = false,
            maxLines = 5
        )

    }
}

/**
 * Shows text in a short toast from any Context. Used for the file-save outcome and for the
 * empty-address notice.
 */
fun Context.makeToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
