package com.renrevik.mapfirst

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.renrevik.mapfirst.data.local.MarkerInfo
import com.renrevik.mapfirst.ui.itemIndex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The entry that the list opened: its index in addressList and its address.
 */
class OpenedAddress(val id: Int, val address: String)

class AddressViewModel : ViewModel() {
    private val _markerState = MutableStateFlow<MarkerInfo>(MarkerInfo())
    private val _addressList = mutableStateListOf<MarkerInfo>()
    val markerState: StateFlow<MarkerInfo> = _markerState.asStateFlow()
    val addressList: SnapshotStateList<MarkerInfo> = _addressList

    /**
     * Appends at the end, so an entry's index equals its position in addressList until something
     * before it is removed.
     */
    fun addAddress(markerInfo: MarkerInfo) {
        _addressList.add(markerInfo)
        Log.d("AddressViewModel", "addAddress: size = ${_addressList.size}")
    }

    fun deleteAddress(index: Int) {
        // Removes the element at index. An out-of-range index throws.
        _addressList.removeAt(index)
        Log.d("AddressViewModel", "deleteAddress: size = ${_addressList.size}")
    }

    fun updateAddress(index: Int, markerInfo: MarkerInfo) {
        Log.d("aaa", "updateAddress: the address = ${markerInfo.address}")
        Log.d("aaa", "updateAddress: old address = ${_addressList[index].address}")
        // Changes the stored MarkerInfo in place. The list slot keeps the same object.
        _addressList[index].run {
            address = markerInfo.address
            latitude = markerInfo.latitude
            longitude = markerInfo.longitude
        }
        Log.d("aaa", "updateAddress: new address = ${_addressList[index].address}")
    }

    fun showAddress(index: Int): String? {
        Log.d("aaa", "hello ")
        return _addressList[index].address
    }

    // Set when the opened entry is deleted, so that the list redraws from memory rather than from
    // the file.
    private var deleted = false

    // Once the opened entry is deleted, the item screen (still shown while it leaves) gets an
    // empty address.
    val openedAddress: OpenedAddress
        get() = OpenedAddress(itemIndex, _addressList.getOrNull(itemIndex)?.address.orEmpty())

    fun refreshData(id: Int, latitude: Double, longitude: Double) {
        updateAddress(id, _addressList[id].copy(latitude = latitude, longitude = longitude))
    }

    fun deleteDone() {
        deleteAddress(itemIndex)
        deleted = true
    }

    fun isDelete(): Boolean = deleted

    fun setIsDeleteDone() {
        deleted = false
    }

    fun isEmpty(): Boolean = _addressList.isEmpty()
}
