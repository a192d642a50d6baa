// Stand-in for the fused location provider of play-services-location, which needs Google Play
// services: the last location is Android's LocationManager last known location (GPS, then network).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location>
        get() {
            val result = TaskCompletionSource<Location>()
            try {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The task is already complete when returned, while the real client's task
                // completes later, from Play services.
                result.setResult(
                    manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                )
            } catch (e: SecurityException) {
                result.setException(e)
            }
            return result.task
        }
}
