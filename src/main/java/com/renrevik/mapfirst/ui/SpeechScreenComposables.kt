/*
 * Keeps composable lambdas for the slots of a speech entry screen: an empty slot, a trailing icon
 * that clears text, and the labels of three buttons. Callers pass these shared values as slot
 * content instead of writing new lambdas at each call site. The fields are internal vars, so code
 * in the module can swap one, and every caller composed afterwards gets the new lambda.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once in this object and shared by every caller.
 */
object SpeechScreenComposables {
    /**
     * Empty content that renders nothing.
     */
    internal var emptyContent: @Composable () -> Unit = {
    }

    // Trailing icon that clears the entered text
    internal var clearTextIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Clear, contentDescription = "Clear text")
    }

    /**
     * These label lambdas take RowScope as receiver but never use it; only the text differs.
     */
    internal var startSpeechRecognitionLabel: @Composable RowScope.() -> Unit = {
        Text("Start Speech Recognition")
    }

    internal var addressFromSpeechLabel: @Composable RowScope.() -> Unit = {
        Text("Get address from speech")
    }

    internal var saveToFileLabel: @Composable RowScope.() -> Unit = {
        Text("Save data to file")
    }
}
