/*
 * Publishes the device location through currentLocation as a Resource that carries a status and a
 * message. A caller starts with tryToGetApproximateLocation, which reads the client's last known
 * location. If that is null, it posts LOCATION_MISSING and falls back to tryToGetPreciseLocation,
 * which asks for one high-accuracy fix. A SecurityException from either request posts
 * PERMISSION_MISSING instead.
 */
package com.prisaren.greentowork.models

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class CurrentLocationModel(context: Context) : LiveData<Location>() {
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Observers can receive two values from one call: a LOCATION_MISSING from the approximate
     * step, followed by SUCCESS or a second LOCATION_MISSING from the precise step.
     */
    val currentLocation: MutableLiveData<Resource<Location>> = MutableLiveData()

    fun tryToGetApproximateLocation() {
        try {
            // The try covers only the call that starts the request; the listener runs later, when
            // the cached location is delivered.
            fusedLocationClient.lastLocation.addOnSuccessListener {
                if (it != null) {
                    currentLocation.value = Resource(
                            it,
                            ResourceStatus.SUCCESS,
                            "Location fetched"
                    )
                } else {
                    currentLocation.value = Resource(
                            null,
                            ResourceStatus.LOCATION_MISSING,
                            "Coarse location not available, will request fine location!"
                    )
                    // A null last location means no fix is cached, so an active request is made
                    // instead.
                    tryToGetPreciseLocation()
                }
            }
        } catch (e: SecurityException) {
            currentLocation.value = Resource(
                    null,
                    ResourceStatus.PERMISSION_MISSING,
                    "Permission needed"
            )
        }
    }

    fun tryToGetPreciseLocation() {
        try {
            val locationRequest = LocationRequest()
            // With numUpdates set to 1, the client delivers at most one result for this request.
            locationRequest.numUpdates = 1
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            locationRequest.interval = 5
            val locationCallback: LocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    if (locationResult != null) {
                        // Only the first location in the batch is published; any later entries are
                        // ignored.
                        currentLocation.value = Resource(
                                locationResult.locations[0],
                                ResourceStatus.SUCCESS,
                                "Location fetched"
                        )
                    } else {
                        currentLocation.value = Resource(
                                null,
                                ResourceStatus.LOCATION_MISSING,
                                "Could not get location!"
                        )
                    }
                    // Here this is the anonymous callback itself, so it unregisters after the
                    // first result and stops any further updates.
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
        } catch (e: SecurityException) {
            currentLocation.value = Resource(
                    null,
                    ResourceStatus.PERMISSION_MISSING,
                    "Permission needed"
            )
        }
    }
}
