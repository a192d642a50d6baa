package com.renrevik.mapfirst

import android.content.Context
import android.location.Location

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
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
