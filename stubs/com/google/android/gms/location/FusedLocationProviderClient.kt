// Stand-in for Google Play services' fused location provider (it needs the Play services app of a
// device): it hands on to the platform LocationManager's GPS provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners.put(callback, listener)?.let(manager::removeUpdates)
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(manager::removeUpdates)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val lastLocation: Location?)

/** The platform provider takes only the shortest interval; it gives the accuracy it has. */
class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    class Builder(priority: Int, private var minUpdateIntervalMillis: Long) {
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
