/*
 * Stand-in for Google Play services' fused location client, which needs Google Play services on
 * the device: it reads the framework LocationManager instead, and like the real client throws
 * SecurityException without a location permission.
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest {
    var numUpdates = Int.MAX_VALUE
    var priority = PRIORITY_HIGH_ACCURACY
    var interval = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationResult(val locations: List<Location>)

class FusedLocationProviderClient(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location>
        get() {
            checkPermission()
            // Takes the newest last fix from every framework provider, or null when none has one,
            // instead of the fused client's own cached fix.
            val newest = locationManager.allProviders
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            return Tasks.forResult(newest)
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        checkPermission()
        var updatesLeft = request.numUpdates
        val listener = LocationListener { location ->
            if (--updatesLeft <= 0) removeLocationUpdates(callback)
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        listeners[callback] = listener
        // Asks only the GPS provider, whatever the request's priority says, where the fused client
        // picks and mixes its sources by priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
                looper ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission")
        }
    }
}
