/*
 * Exercises the Map tab end to end. Each test places the device at -33.0, 151.0, registers three
 * places the geocoder knows and launches the app. It then adds addresses through the text field
 * and checks markers, counters, the saved JSON, routing and delivery confirmation. marker() finds
 * a marker row by its title and distance text. counts() checks the Total, Delivered and Left
 * labels together.
 */
package com.renrevik.mapfirst

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTabTest : AppTest() {
    private fun add(address: String) {
        // Replaces whatever the only editable field holds, so earlier text never joins the new
        // address.
        rule.onNode(hasSetTextAction()).performTextReplacement(address)
        tap("Add")
    }

    // A marker's row on the map: its title and its distance.
    private fun marker(title: String, meters: String = "") = rule.onNode(hasText(title) and hasText("Distance: $meters", substring = true))

    private fun counts(total: Int, delivered: Int, left: Int) {
        rule.onNodeWithText("Total: $total").assertExists()
        rule.onNodeWithText("Delivered: $delivered").assertExists()
        rule.onNodeWithText("Left: $left").assertExists()
    }

    private fun startWithPlaces() {
        deviceAt(-33.0, 151.0)
        // The places lie due north or south of the device, at 0.01, 0.015 and 0.02 degrees of
        // latitude. That is about 1109, 1660 and 2218 meters away.
        place("north one", -32.99, 151.0)
        place("south", -33.015, 151.0)
        place("north two", -32.98, 151.0)
        launch()
    }

    @Test
    fun addPutsAGeocodedMarkerAndAnUnknownAddressAddsNothing() {
        startWithPlaces()
        add("north one")
        // One place added gives a total of 1, delivered 0 and left 1. An address the geocoder does
        // not know changes neither the counts nor the markers.
        marker("north one", "1109 meters").assertExists()
        counts(1, 0, 1)
        add("atlantis")
        counts(1, 0, 1)
        marker("atlantis").assertDoesNotExist()
        rule.onNodeWithContentDescription("Clear").performClick()
        frames()
        // After Clear, the field shows its placeholder and holds empty text, the two values that
        // assertTextEquals compares.
        rule.onNode(hasSetTextAction()).assertTextEquals("Enter address", "")
    }

    @Test
    fun saveWritesEveryMarkerAndLoadBringsThemBackAfterARestart() {
        startWithPlaces()
        add("north one")
        add("south")
        tap("Save")
        assertEquals("save file successfully", lastToast())
        val saved = """[{"latitude":-32.99,"longitude":151.0,"address":"north one"},{"latitude":-33.015,"longitude":151.0,"address":"south"}]"""
        assertEquals(saved, markersFile.readText())
        // Load followed by Save writes the same two markers, so Load replaces the list rather than
        // appending to it.
        tap("Load")
        tap("Save")
        assertEquals(saved, markersFile.readText())
        saveFails()
        markersFile.delete()
        tap("Save")
        // Save recreates the file after the failure. Recreating the activity leaves the map empty
        // until Load reads the file again.
        scenario.recreate()
        frames()
        counts(0, 0, 0)
        tap("Load")
        counts(2, 0, 2)
        marker("north one").assertExists()
        marker("south").assertExists()
    }

    @Test
    fun loadWithoutAFileChangesNothing() {
        startWithPlaces()
        add("south")
        tap("Load")
        counts(1, 0, 1)
        assertFalse(markersFile.exists())
    }

    @Test
    fun clearEmptiesTheMarkersTheirTitlesAndWhatSaveWrites() {
        startWithPlaces()
        add("north one")
        add("south")
        tap("Clear")
        counts(0, 0, 0)
        marker("south").assertDoesNotExist()
        add("north two")
        // After Clear, the new marker is the only one, and its distance is still measured from the
        // device: 0.02 degrees north gives 2218 meters.
        marker("north two", "2218 meters").assertExists()
        marker("north one").assertDoesNotExist()
        tap("Save")
        assertEquals("""[{"latitude":-32.98,"longitude":151.0,"address":"north two"}]""", markersFile.readText())
    }

    @Test
    fun routeNumbersTheMarkersNearestFirst() {
        startWithPlaces()
        add("north two")
        add("south")
        add("north one")
        // From the device, north one at 1109 meters is nearest. From north one, north two is 0.01
        // degrees away, against 0.025 degrees for south, so the order is north one, north two,
        // south.
        tap("Route")
        // Nearest to the device first, then each next stop nearest to the one before.
        val tops = listOf("north one", "north two", "south").mapIndexed { i, title ->
            rule.onNode(hasText(title) and hasContentDescription("icon${i + 1}")).fetchSemanticsNode().boundsInRoot.top
        }
        // Each row's icon description gives its route number, so the tops of the rows, taken in
        // route order, must already be sorted from top to bottom.
        assertEquals(tops.sorted(), tops)
        // Routing leaves the shown distance measured from the device, not from the previous stop.
        marker("north one", "1109 meters").assertExists()
    }

    @Test
    fun confirmingADeliveryCountsItAndDismissingDoesNot() {
        startWithPlaces()
        add("north one")
        // Tapping a marker row opens the delivery question. No closes it with the counts
        // unchanged; Yes moves one marker from left to delivered.
        marker("north one").performClick()
        frames()
        rule.onNodeWithText("Do you deliver north one already?").assertExists()
        tap("No")
        rule.onNodeWithText("Do you deliver north one already?").assertDoesNotExist()
        counts(1, 0, 1)
        marker("north one").performClick()
        frames()
        tap("Yes")
        counts(1, 1, 0)
    }
}
