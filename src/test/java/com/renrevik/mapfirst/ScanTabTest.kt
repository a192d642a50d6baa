/*
 * Exercises the Scan tab with the camera and the barcode scanner shadowed. captured() completes
 * the app's pending capture with a frame holding the label text, and scanned() fixes the codes to
 * report before feeding one frame to the app's analyzer. Fields are picked by their order among
 * editable nodes, so the address field must stay above the barcode field.
 */
package com.renrevik.mapfirst

import android.Manifest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowImageCapture::class, ShadowImageAnalysis::class, ShadowBarcodeScanning::class],
    instrumentedPackages = ["androidx.camera.core", "com.google.mlkit.vision.barcode.BarcodeScanning"]
)
class ScanTabTest : AppTest() {
    private val label = "SHIP TO:\nJohn Smith\n12 George Street\nParramatta NSW 2150\nPh: 0412 345 678\n\nFROM: Acme Pty Ltd"

    private fun addressField() = rule.onAllNodes(hasSetTextAction())[0]
    private fun barcodeField() = rule.onAllNodes(hasSetTextAction())[1]

    // The barcode button and the QR button both read "Scan".
    private fun scanButton(index: Int) {
        rule.onAllNodes(hasText("Scan") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[index].performClick()
        frames()
    }

    // Capture, and the camera hands over a frame of the label.
    private fun captured() {
        tap("Capture")
        // capture stays null until the app has asked for a picture, so this fails loudly if
        // tapping Capture never reached the camera.
        ShadowImageCapture.capture!!.onCaptureSuccess(Frame(label))
        frames()
    }

    private fun scanned(vararg rawValues: String) {
        // Set before analyze so that the frame passed next is the one the scanner reports these
        // codes for.
        ShadowBarcodeScanning.found = rawValues.map { barcode(it) }
        ShadowImageAnalysis.analyzer!!.analyze(Frame(""))
        frames()
    }

    @Test
    fun aCapturedLabelBecomesTheAddressAndThePreviousOneIsSaved() {
        place("12 george street,parramatta", -33.81, 151.0)
        launch(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        tab("Scan")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity()).lastRequestedPermission.requestedPermissions.single())
        captured()
        addressField().assertTextEquals("12 george street,parramatta")
        // The first capture only fills the field. The count goes to 1 at the second capture, when
        // the address it replaces is saved.
        rule.onNodeWithText("Total: 0").assertExists()
        captured()
        rule.onNodeWithText("Total: 1").assertExists()
    }

    @Test
    fun theNextCaptureAfterSaveDoesNotAddTheSavedAddressAgain() {
        place("12 george street,parramatta", -33.81, 151.0)
        launch()
        tab("Scan")
        captured()
        tap("Save")
        rule.onNodeWithText("Total: 1").assertExists()
        captured()
        // The address already kept by Save is not added again when the next capture replaces it,
        // so the total stays at 1.
        rule.onNodeWithText("Total: 1").assertExists()
    }

    @Test
    fun theBarcodeButtonTakesOneCodePerRequest() {
        launch()
        tab("Scan")
        scanButton(0)
        scanned("9300601234567")
        barcodeField().assertTextEquals("9300601234567")
        // Without a new tap on Scan the second code is ignored, and the next tap lets one more
        // code through.
        scanned("111")
        barcodeField().assertTextEquals("9300601234567")
        scanButton(0)
        scanned("111")
        barcodeField().assertTextEquals("111")
    }

    @Test
    fun aQrCodeGoesThroughGetaddressIntoTheAddressField() {
        launch()
        tab("Scan")
        scanButton(1)
        scanned("Unit 5 12 George Street Parramatta NSW 2150 Australia")
        // Worked example of the extraction: the unit, postcode and country are dropped, the text
        // is lowercased and a comma follows the street.
        addressField().assertTextEquals("12 george street,parramatta nsw")
    }

    @Test
    fun saveAddsTheGeocodedAddressAndWritesTheFileAndTheXIconsClear() {
        place("12 george street,parramatta", -33.81, 151.0)
        launch()
        tab("Scan")
        // This is typed with capitals and a space after the comma, yet the file below holds the
        // registered form, so the address is normalized before it is geocoded and saved.
        addressField().performTextReplacement("12 George Street, Parramatta")
        barcodeField().performTextReplacement("111")
        frames()
        tap("Save")
        rule.onNodeWithText("Total: 1").assertExists()
        assertEquals("save file successfully", lastToast())
        assertEquals("""[{"latitude":-33.81,"longitude":151.0,"address":"12 george street,parramatta"}]""", markersFile.readText())
        saveFails()
        // Index 1 goes first because each clear icon vanishes with its text, so once the barcode's
        // icon is gone the address field's icon is still at index 0.
        rule.onAllNodesWithContentDescription("Clear text")[1].performClick()
        frames()
        barcodeField().assertTextEquals("")
        rule.onAllNodesWithContentDescription("Clear text")[0].performClick()
        frames()
        addressField().assertTextEquals("")
        assertTrue(rule.onAllNodesWithContentDescription("Clear text").fetchSemanticsNodes().isEmpty())
    }
}
