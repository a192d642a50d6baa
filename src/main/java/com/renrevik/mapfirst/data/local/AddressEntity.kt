/*
 * Immutable record pairing an address with its barcode, date-time text and sign-required flag.
 */
package com.renrevik.mapfirst.data.local

data class AddressEntity(
    val address: String,
    val barcode: String,
    val datetime: String,
    val signrequired: Boolean
)
