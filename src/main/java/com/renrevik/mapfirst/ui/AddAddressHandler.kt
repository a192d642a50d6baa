/*
 * Adapts a marker callback so that each MarkerInfo it receives is passed on to
 * addressViewModel.addAddress.
 */
package com.renrevik.mapfirst.ui

import com.renrevik.mapfirst.AddressViewModel
import com.renrevik.mapfirst.data.local.MarkerInfo

class AddAddressHandler(
    private val addressViewModel: AddressViewModel
) : (MarkerInfo) -> Unit{
    override fun invoke(markInfo: MarkerInfo) {
        addressViewModel.addAddress(markInfo)
    }
}
