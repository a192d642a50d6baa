/*
 * Stores each received Uri in the given nullable image state, replacing any earlier value.
 */
package com.renrevik.mapfirst.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

class SetImageUri(
    private val imageUri: MutableState<Uri?>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        imageUri.value = uri
    }
}
