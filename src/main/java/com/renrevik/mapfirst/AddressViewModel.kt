package com.renrevik.mapfirst

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.renrevik.mapfirst.data.local.MarkerInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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
        // Removes the first element equal to the one at index. An out-of-range index throws.
        _addressList.remove(_addressList[index])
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
}
