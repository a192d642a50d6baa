/*
 * Draws the Setting tab's content: one headline-sized text from the setting string resource, inset
 * by 16dp on every side.
 */
package com.renrevik.mapfirst.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrevik.mapfirst.R

// The Setting tab. Nothing in the app reads a setting yet, so it shows the tab's title only.
@Composable
fun SettingScreen() {
    Text(
        text = stringResource(R.string.setting),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.headlineSmall
    )
}
