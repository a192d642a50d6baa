package com.renrevik.mapfirst

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrevik.mapfirst.geocoding.PlacesGeocoderShadow
import java.io.File
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity as a user starts it, under Robolectric. The Map tab recomposes at every frame
 * (refreshMap), so the compose clock never idles by itself: the tests move it by hand.
 */
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    protected fun launch() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        frames()
    }

    protected fun frames() = rule.mainClock.advanceTimeBy(300)

    protected fun place(name: String, latitude: Double, longitude: Double) =
        PlacesGeocoderShadow.register(name, latitude, longitude)

    protected fun deviceAt(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
        })
    }

    protected fun tab(name: String) {
        rule.onNodeWithText(name).performScrollTo().performClick()
        frames()
    }

    protected fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        frames()
    }

    protected fun activity(): MainActivity {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    protected val markersFile get() = File(app.filesDir, "data/markers.json")

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
