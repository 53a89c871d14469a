package com.zalvivel.app.location

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.tasks.await

/**
 * Thin wrapper over the Fused Location Provider: a fresh current fix, or the last-known location.
 */
class LocationHelper(context: Context) {

    private val client = LocationServices.getFusedLocationProviderClient(context)

    /**
     * The caller must already hold location permission; without it the provider call throws
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(highAccuracy: Boolean = true): LatLng? {
        val priority = if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY
        else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        val request = CurrentLocationRequest.Builder()
            .setPriority(priority)
            // High accuracy wants a fix at most 10 s old; balanced accepts one up to 5 minutes old.
            .setMaxUpdateAgeMillis(if (highAccuracy) 10_000 else 300_000)
            // Give up on acquiring a fix after 15 s.
            .setDurationMillis(15_000)
            .build()
        // No cancellation token is passed; the result is null when no fix arrives within the 15 s
        // duration.
        val fresh = client.getCurrentLocation(request, null).await()
        return fresh?.let { LatLng(it.latitude, it.longitude) }
    }

    suspend fun lastKnown(): LatLng? {
        // Null when the provider has no cached fix, such as right after boot.
        val last = client.lastLocation.await()
        return last?.let { LatLng(it.latitude, it.longitude) }
    }
}
