/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which needs
 * the Play services app and a device. This one hands on to android.location.LocationManager's GPS
 * provider and answers with real Tasks (play-services-tasks).
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The provider's last fix, or null when it has none. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> = lastLocation

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback?, looper: Looper): Task<Void?> {
        callback ?: return Tasks.forResult(null)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper
        )
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback?): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
