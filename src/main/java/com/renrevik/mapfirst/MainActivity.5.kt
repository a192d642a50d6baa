package com.renrevik.mapfirst

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.renrevik.mapfirst.data.local.MarkerInfo
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * Must be assigned before any logging here, or access throws UninitializedPropertyAccessException.
 */
private lateinit var TAG : String

private lateinit var myblocktextlist: MutableList<String>

private fun myMapRouteArray(
    latitudes: Ref.ObjectRef<ArrayList<Double?>?>,
    longitudes: Ref.ObjectRef<ArrayList<Double?>?>,
    myAddressList: ArrayList<String>,
    index: Int,
    lat1: Double, //=latitudes[index-1]
    lng1: Double, //=longitudes[index-1]
){
    // Location.distanceBetween reports metres, so only points within 1,000 km can be selected as
    // nearest.
    val thresholdDistance = 1000000

    var nextIndex = 0
    var index2 = index
    var minDistance = thresholdDistance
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
        distance2.element = distance!!.element!!.sorted()
        Log.d("aaa", "routeAddress: sortedDistanceList.size = ${distance2.element!!.size}")
        // This loop only logs indices and changes no state.
        var index2 = 0
        while (index2 < distance2.element!!.size) {
            index2++
            Log.d("aaa", "routeAddress: index2 = ${index2 - 1}")
        }

        // Rebuilt from routeLatLngMutableList. The add happens before the swap below so that index
        // i39 already exists in both coordinate lists.
        latitudes.element!!.clear()
        longitudes.element!!.clear()

        //Fill latitudes/longitudes and move the point with the smallest distance to index 0
        var i39 = 0
        while (i39 < routeLatLngMutableList.size) {

            latitudes.element!!.add(routeLatLngMutableList[i39].latitude)
            longitudes.element!!.add(routeLatLngMutableList[i39].longitude)
            // distance2[0] is the smallest distance, so this moves the closest point to index 0
            // across all five parallel lists.
            if (distance!!.element!![i39] == distance2.element!![0]) {
                //Swap distance[i] and distance[0]
                var tempDistance = distance!!.element!![0]
                (distance!!.element as MutableList<Float>)!![0] =
                    (distance!!.element as MutableList<Float>)!![i39]
                (distance!!.element as MutableList<Float>)!![i39] = tempDistance

                //Swap routeLatLngMutableList[i] and routeLatLngMutableList[0]
                var tempLatlng = routeLatLngMutableList[0]
                routeLatLngMutableList[0] = routeLatLngMutableList[i39]
                routeLatLngMutableList[i39] = tempLatlng

                //Swap routeMarkerAddressList[i] and routeMarkerAddressList[0]
                var tempAddress = routeMarkerAddressList[0]
                routeMarkerAddressList[0] = routeMarkerAddressList[i39]
                routeMarkerAddressList[i39] = tempAddress

                //Swap latitude[i] and latitude[0]
                var tempLatitude = latitudes.element!![0]
                latitudes.element!![0] = latitudes.element!![i39]
                latitudes.element!![i39] = tempLatitude

                //Swap longitude[i] and longitude[0]
                var tempLongitude = longitudes.element!![0]
                longitudes.element!![0] = longitudes.element!![i39]
                longitudes.element!![i39] = tempLongitude
            }
            i39 = i39 + 1
        }

        // A copy is reordered by myMapRouteArray and written back below.
        val myAddressListArray = routeMarkerAddressList.toList()
            .toCollection(java.util.ArrayList())

        // Requires at least one route point, or this throws IndexOutOfBoundsException.
        var lat0 = latitudes.element!![0]!!
        var lng0 = longitudes.element!![0]!!

        // Greedy nearest-neighbour ordering: each step moves the remaining point nearest to the
        // previous stop into slot i. For example, with C 1 km and B 5 km from start A, the order
        // becomes A, C, B.
        for (i in 1..< routeLatLngMutableList!!.size) {
            myMapRouteArray(
                latitudes,
                longitudes,
                myAddressListArray,
                i,
                lat0,
                lng0 )
            // The point just placed becomes the origin for the next search.
            lat0 = latitudes.element!![i]!!
            lng0 = longitudes.element!![i]!!

        }
        //Sorted marker data back to original list
        for (i in 1..<myAddressListArray.size) {
            routeMarkerAddressList[i] = myAddressListArray[i]
            onRouteStep(i, latitudes.element!![i]!!, longitudes.element!![i]!!)
        }

    } // end of isRoute


}

@Composable
fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    try {
        // ImageDecoder exists only from API 28. Only IOException is caught, so it yields null and
        // other exceptions propagate.
        if (Build.VERSION.SDK_INT < 28) {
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


fun saveImage(
    context: Context,
    imageProxy: ImageProxy,
    rotationDegrees: Int,
    textState: MutableState<String>,

    addressViewModel: AddressViewModel,
    addAddress: (MarkerInfo) -> Unit,
    onImageSaved: (Uri) -> Unit
) {
    // With no underlying image, nothing is reported and no recognition runs.
    val mediaImage = imageProxy.image ?: return

    val fileDir = File(context.filesDir, "data")
    if (!fileDir.exists()) {
        fileDir.mkdirs() // Create the directory if it doesn't exist
    }
    val file = File(fileDir, "a.jpg")
    // The Uri is reported before recognition starts.
    onImageSaved(Uri.fromFile(file))
    //Run text recognizer
    val vision = FirebaseVision.getInstance()
    val textRecognizer = vision.onDeviceTextRecognizer
    val image = FirebaseVisionImage.fromMediaImage(mediaImage, rotationDegrees)
    // Asynchronous: textState is updated later, in the success listener. A failure only prints the
    // stack trace.
    textRecognizer.processImage(image)
        .addOnSuccessListener { firebaseVisionText ->
            // Task completed successfully
            myblocktextlist.clear() //reset the list

            for (block in firebaseVisionText.textBlocks) {
                val blockText = block.text
                myblocktextlist.add(blockText)
                Log.d(TAG, "onSuccess: aa blockText = "+blockText)

            }

            // The phrase replacements are case-sensitive and run before lowercasing, so only this
            // exact capitalisation is removed.
            var newAddress = firebaseVisionText.text
                .trim { it <= ' ' }
                .replace("From Country Road"," ")
                .replace("113 Link Road Melbourne Airport"," ")
                .lowercase()
            newAddress = newAddress.replace( "   "," " ).lowercase()
            // Repeated replacement collapses longer runs, e.g. "a     b" becomes "a b".
            while (newAddress.indexOf( "  " ) > 0) {
                newAddress = newAddress.replace( "  "," " )
            } //end of while loop
            newAddress = newAddress.replace( "\n"," " ).lowercase()

            val myAddress: (MarkerInfo) -> Unit = { markerInfo -> addAddress(markerInfo) }
            // Both the previous text and the new recognised text are passed. The result replaces
            // textState.
            val formattedAddress = getreceiveraddress( context, textState.value, newAddress, addressViewModel, myAddress )
            textState.value = formattedAddress
          }
        .addOnFailureListener { exception ->
            // Task failed with an exception
            exception.printStackTrace()
        }
}

/**
 * Creates the data directory as a side effect. Returns null when the file is missing or cannot be
 * decoded.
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
