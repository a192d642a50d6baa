/*
 * Drives the List tab from a markers file written before launch. Each test seeds the file,
 * launches the app and opens the tab. It then checks opening an item, an entry with a blank
 * address, deleting with confirmation, and refreshing coordinates. Item actions are found by their
 * shape rather than by text. The refresh test reads AddressViewModel from the activity, to wait
 * for the background lookup before saving through the Scan tab.
 */
package com.renrevik.mapfirst

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListTabTest : AppTest() {
    private fun startWith(vararg addresses: String) {
        markersFile.parentFile!!.mkdirs()
        // Each address becomes one JSON object at -33.0, 151.0, and two addresses give an array of
        // two objects. Addresses go in unescaped, so they must not contain quotes or backslashes.
        markersFile.writeText(addresses.joinToString(",", "[", "]") { """{"latitude":-33.0,"longitude":151.0,"address":"$it"}""" })
        launch()
        tab("List")
    }

    // The item's delete and refresh buttons: icons with no description.
    private fun itemAction(index: Int) {
        // Matches buttons that have neither a description nor text. Index 0 is delete and 1 is
        // refresh, in composition order, so another such button on the item screen would shift
        // them.
        rule.onAllNodes(SemanticsMatcher("icon button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
                it.config.getOrNull(SemanticsProperties.Text) == null
        })[index].performClick()
        frames()
    }

    @Test
    fun theListShowsTheSavedAddressesAndAnItemOpensWithItsAddress() {
        startWith("1 first street", "2 second street")
        rule.onNodeWithText("1 first street").assertExists()
        // Tapping an address opens the item screen, whose only editable field holds that address.
        tap("2 second street")
        rule.onNodeWithText("Item").assertExists()
        rule.onNode(hasSetTextAction()).assertTextEquals("2 second street")
        rule.onNodeWithContentDescription("Back").performClick()
        frames()
        frames() // the list fades back in
        rule.onAllNodesWithText("List").assertCountEquals(2) // the list's title and the tab
        rule.onNodeWithText("1 first street").assertExists()
    }

    @Test
    fun anEntryWithoutAnAddressToastsInsteadOfOpening() {
        startWith("", "2 second street")
        // hasText with an empty string matches only a node whose text is exactly empty, which is
        // the entry seeded without an address.
        rule.onNode(hasText("")).performClick()
        frames()
        // The expected toast is the app's own message for a missing address, compared as the exact
        // string.
        assertEquals("\u0410\u0434\u0440\u0435\u0441 \u043d\u0435 \u0437\u0430\u0434\u0430\u043d", lastToast())
        rule.onNodeWithText("Item").assertDoesNotExist()
    }

    @Test
    fun deleteAsksAndConfirmingRemovesTheItem() {
        startWith("1 first street", "2 second street")
        tap("2 second street")
        itemAction(0)
        // The confirmation message contains the item's address. Tapping the dialog's confirm
        // button removes the entry and returns to the list.
        rule.onNodeWithText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c 2 second street?").assertExists()
        tap("\u041e\u041a")
        frames() // the list fades back in
        rule.onNodeWithText("Item").assertDoesNotExist()
        rule.onNodeWithText("1 first street").assertExists()
        rule.onNodeWithText("2 second street").assertDoesNotExist()
    }

    @Test
    fun refreshStoresTheCoordinatesOfTheEntrysAddressAndAnUnknownOneKeepsItsOwn() {
        // Only the second address is known to the geocoder. Refreshing the first entry leaves its
        // seeded coordinates, and refreshing the second replaces them.
        place("2 second street", -33.9, 151.2)
        startWith("1 first street", "2 second street")
        tap("1 first street")
        itemAction(1)
        rule.onNodeWithContentDescription("Back").performClick()
        frames()
        frames() // the list fades back in
        tap("2 second street")
        itemAction(1)
        // The lookup runs off the main thread: wait for its answer to reach the list.
        val entries = ViewModelProvider(activity())[AddressViewModel::class.java].addressList
        // Polls up to 100 times, sleeping 10ms and running frames() each time, and stops once the
        // second entry's latitude equals the registered -33.9. The bound keeps a lookup that never
        // answers from hanging the test; the file assertion below then fails instead.
        for (wait in 1..100) if (entries[1].latitude != -33.9) { Thread.sleep(10); frames() }
        // The Scan tab's Save writes the list as it stands.
        tab("Scan")
        tap("Save")
        assertEquals(
            """[{"latitude":-33.0,"longitude":151.0,"address":"1 first street"},{"latitude":-33.9,"longitude":151.2,"address":"2 second street"}]""",
            markersFile.readText()
        )
    }
}
