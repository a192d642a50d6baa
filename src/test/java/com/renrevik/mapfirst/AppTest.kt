/*
 * Base class for end-to-end tab tests. Each test launches MainActivity under Robolectric and
 * drives it through a compose rule whose clock is stopped. launch() grants permissions, starts ML
 * Kit, resets the app's globals and then calls frames(). Every later action, such as tab() or
 * tap(), also calls frames(), so looper work, snapshot writes and recomposition catch up. place()
 * and deviceAt() set what the geocoder shadow and the location manager report, and markersFile and
 * lastToast() let a test check the saved file and the latest toast.
 */
package com.renrevik.mapfirst

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.renrevik.mapfirst.geocoding.PlacesGeocoderShadow
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity as a user starts it, under Robolectric. The Map tab recomposes at every frame
 * (refreshMap), so the compose clock never idles by itself: the tests move it by hand.
 */
abstract class AppTest {
    // What the last test's activity wrote to state as it ended is announced here: else the rule,
    // on its own dispatcher, would wait for it to be applied before this test starts.
    init {
        Snapshot.sendApplyNotifications()
    }

    // A coroutine that a screen launches waits for its turn, as it does on Android, instead of
    // running at once.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * All three permissions are granted unless the caller lists others. An explicitly empty
     * argument list grants none, so a test can launch without any permission.
     */
    protected fun launch(
        vararg granted: String = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )
    ) {
        shadowOf(app).grantPermissions(*granted)
        // Robolectric does not start the manifest's content providers: start ML Kit's, as Android
        // does, once for the process (ML Kit keeps it).
        runCatching { MlKitContext.getInstance() }.onFailure {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.renrevik.mapfirst.mlkitinitprovider")
        }
        deliveredCount = 0 // globals of the app's, kept from test to test in one process
        justSaved = false
        // Turned off before launch so that only frames() moves the clock.
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        frames()
    }

    // A few frames, with what the main looper has to do between them (task listeners, results).
    // Compose's global snapshot observer runs on the first test's dispatcher only, so state that
    // a listener writes is announced here, as that observer does in the app.
    protected fun frames() = repeat(3) {
        // Each of the three rounds runs pending main looper tasks, publishes snapshot writes and
        // advances the clock by 200ms, so one call moves 600ms of compose time. Work that one
        // round's listeners start is picked up by the next round.
        shadowOf(Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeBy(200)
    }

    protected fun place(name: String, latitude: Double, longitude: Double) =
        PlacesGeocoderShadow.register(name, latitude, longitude)

    protected fun deviceAt(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
        })
    }

    // The tab bar is wider than the screen: a user swipes it to reach a tab out of sight.
    protected fun tab(name: String) {
        // The bar is found as the single node with a horizontal scroll range, which
        // horizontalScroll on the NavigationBar provides; onNode expects exactly one such node on
        // screen.
        val bar = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        // There is at most one swipe each way, left first and then right. Before each swipe, the
        // loop checks whether the tab's text is already displayed.
        for (swipe in listOf<TouchInjectionScope.() -> Unit>({ swipeLeft() }, { swipeRight() })) {
            if (rule.onNodeWithText(name).isDisplayed()) break
            bar.performTouchInput(swipe)
            frames()
        }
        tap(name)
    }

    protected fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        frames()
    }

    protected fun activity(): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs the block on the main thread before it returns, so the lateinit is set
        // by the time it is read.
        scenario.onActivity { activity = it }
        return activity
    }

    /**
     * The same path that ListTabTest seeds before launch and that the app's Save writes to, under
     * the app's files directory.
     */
    protected val markersFile get() = File(app.filesDir, "data/markers.json")

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    // With a folder where markers.json goes, Save cannot write the file and has to say so.
    protected fun saveFails() {
        // Calling delete() and then mkdirs() swaps any existing file for an empty directory at the
        // same path.
        markersFile.delete()
        markersFile.mkdirs()
        tap("Save")
        // The expected toast carries the file's path and the exception's message. The directory is
        // left in place, so a test that saves again deletes it first.
        assertEquals("save file failed : $markersFile (Is a directory)", lastToast())
    }
}
