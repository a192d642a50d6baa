/*
 * Drives the Microphone tab in Robolectric. The app is launched, the speech-recognizer request it
 * starts is answered with a chosen result code and text, and then the screen, the last toast and
 * the markers file are checked. speak keeps the order this needs, because a result can be
 * delivered only after Start Recognizer has fired its request.
 */
package com.renrevik.mapfirst

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MicrophoneTabTest : AppTest() {
    private val spoken = "deliver to 12 george street parramatta nsw 2150"

    // Start Recognizer, and the system's speech recognizer answers.
    private fun speak(resultCode: Int, words: String?) {
        tab("Microphone")
        tap("Start Recognizer")
        val activity = shadowOf(activity())
        // Takes the request that the tap started. Checking its action proves it asked for speech
        // recognition, and its intent is what routes the answer back to the app.
        val started = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // When words is null, no result Intent is sent at all, which is how the cancelled case
        // replies.
        val result = words?.let { Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(it)) }
        activity.receiveResult(started.intent, resultCode, result)
        frames()
    }

    @Test
    fun theRecognizedSpeechShowsOnTheScreen() {
        launch()
        speak(Activity.RESULT_OK, spoken)
        rule.onNodeWithText(spoken).assertExists()
    }

    @Test
    fun aCancelledRecognitionToasts() {
        launch()
        speak(Activity.RESULT_CANCELED, null)
        assertEquals("Speech recognition failed", lastToast())
    }

    @Test
    fun cameraCaptureTakesTheAddressFromTheSpeechAndSaveAddsItGeocodedToTheKeptList() {
        place("12 george street,parramatta", -33.81, 151.02)
        launch()
        speak(Activity.RESULT_OK, spoken)
        tap("Camera Capture")
        // The field holds the address cut from the spoken sentence, in the same form as the place
        // set up above, which is why Save can geocode it to -33.81, 151.02.
        rule.onNode(hasSetTextAction()).assertTextEquals("12 george street,parramatta")
        tap("Save")
        rule.onNodeWithText("Total : 1").assertExists()
        assertEquals("save file successfully", lastToast())
        assertEquals("""[{"latitude":-33.81,"longitude":151.02,"address":"12 george street,parramatta"}]""", markersFile.readText())
        // A rotated screen keeps what was collected.
        scenario.recreate()
        frames()
        rule.onNodeWithText("Total : 1").assertExists()
        saveFails()
    }
}
