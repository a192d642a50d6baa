/*
 * Saves the addresses to a JSON file, then shows a success toast or a failure toast with
 * saveFileError's message. Both refs are reset at the end.
 */
package com.renrevik.mapfirst.ui

import android.content.Context
import android.widget.Toast
import com.renrevik.mapfirst.AddressViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class SaveFileAction(
    private val savefile: Ref.BooleanRef,
    private val context: Context,
    private val saveFileError: Ref.ObjectRef<String>,
    private val coroutineScope: CoroutineScope,
    private val addressViewModel: AddressViewModel,
) : () -> Unit {
    override fun invoke() {
        // The returned Boolean decides which toast is shown.
        savefile.element = saveAddressToJsonFile(
            coroutineScope,
            context,
            addressViewModel,
            saveFileError,
        )
        if (savefile.element) {
            Toast.makeText(
                context,
                "save file successfully",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            // The message shown is whatever text saveFileError holds after the call.
            Toast.makeText(
                context,
                "save file failed : ${saveFileError.element}",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // Both refs are reset so the next save starts from false and an empty error.
        savefile.element = false
        saveFileError.element = ""
    }
}
