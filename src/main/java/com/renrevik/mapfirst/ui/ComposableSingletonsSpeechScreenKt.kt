package com.renrevik.mapfirst.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each lambda is built once in this object and shared by every caller; the casts are unchecked
 * because composableLambdaInstance returns a general composable type.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsSpeechScreenKt {
    /**
     * Empty content that renders nothing.
     */
    internal var `lambda-1`: @Composable () -> Unit =
        composableLambdaInstance(-2028591854, false, @Composable {
        }) as @Composable () -> Unit

    // Trailing icon that clears the entered text
    internal var `lambda-2`: @Composable () -> Unit =
        composableLambdaInstance(315619084, false, @Composable {
            Icon(Icons.Filled.Clear, contentDescription = "Clear text")
        }) as @Composable () -> Unit

    /**
     * These label lambdas take RowScope as receiver but never use it; only the text differs.
     */
    internal var `lambda-3`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-529223706, false, @Composable { _: RowScope ->
            Text("Start Speech Recognition")
        }) as @Composable RowScope.() -> Unit

    internal var `lambda-4`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1971507043, false, @Composable { _: RowScope ->
            Text("Get address from speech")
        }) as @Composable RowScope.() -> Unit

    internal var `lambda-5`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(627436894, false, @Composable { _: RowScope ->
            Text("Save data to file")
        }) as @Composable RowScope.() -> Unit
}
