/*
 * Applies MaterialTheme with its default colors, typography and shapes around the given content.
 */
package com.renrevik.mapfirst.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MapFirstTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
