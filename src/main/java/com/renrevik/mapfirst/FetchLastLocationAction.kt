package com.renrevik.mapfirst

import android.content.Context
import android.location.Location

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private class FetchLastLocationAction(
    private val coroutineScope: CoroutineScope,
    private val location: Ref.ObjectRef<Location>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        // Returns at once; location.element changes only later, when the launched coroutine
        // finishes.
        coroutineScope.launch {
            location.element = getLastKnownLocation(context)
        }
    }
}

// Called by MyMap once location permission is granted: fetches the last known location as
// FetchLastLocationAction does and hands it to onLocation when that fetch has finished.
fun CoroutineScope.launchLocation(context: Context, onLocation: (Location?) -> Unit) = launch {
    val location = Ref.ObjectRef<Location>()
    coroutineScope { FetchLastLocationAction(this, location, context)() }
    onLocation(location.element)
}
