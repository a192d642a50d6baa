/*
 * Checks the tab bar: Map is shown first, each tab shows its screen (recognized by one text on
 * it), and the chosen tab outlives recreation.
 */
package com.renrevik.mapfirst

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest : AppTest() {
    @Test
    fun mapComesFirstAndEveryTabShowsItsScreen() {
        launch()
        rule.onNodeWithText("Enter address").assertIsDisplayed()
        tab("Scan")
        rule.onNodeWithText("Capture").assertIsDisplayed()
        tab("Microphone")
        rule.onNodeWithText("Start Recognizer").assertIsDisplayed()
        tab("List")
        rule.onAllNodesWithText("List").assertCountEquals(2) // the list's title and the tab
        tab("Setting")
        rule.onAllNodesWithText("Setting").assertCountEquals(2) // the screen's title and the tab
        tab("Map")
        rule.onNodeWithText("Enter address").assertIsDisplayed()
    }

    @Test
    fun chosenTabSurvivesRecreation() {
        launch()
        tab("Microphone")
        // recreate rebuilds the activity, so finding Start Recognizer afterwards proves the chosen
        // tab was restored rather than reset to Map.
        scenario.recreate()
        frames()
        rule.onNodeWithText("Start Recognizer").assertIsDisplayed()
    }
}
