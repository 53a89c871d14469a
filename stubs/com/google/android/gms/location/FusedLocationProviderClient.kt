// Stand-in for Google Play services' Fused Location Provider (its work is done by Play services,
// absent here): answers from Android's LocationManager instead. Last location = the newest of the
// enabled providers' last known fixes; current location = that fix when young enough, else the
// next fix from GPS (high accuracy) or network (balanced), falling back to any enabled provider,
// or null when none arrives within the request's duration.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(context: Context) {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val lastLocation: Task<Location?>
        get() = TaskCompletionSource<Location?>().apply { setResult(newestLastKnown()) }.task

    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        val source = if (token != null) TaskCompletionSource<Location?>(token) else TaskCompletionSource()
        val last = newestLastKnown()
        if (last != null && ageMillis(last) <= request.maxUpdateAgeMillis) {
            source.setResult(last)
            return source.task
        }
        val enabled = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
        val preferred = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        val provider = preferred.takeIf { it in enabled } ?: enabled.firstOrNull()
        if (provider == null) {
            source.setResult(null)
            return source.task
        }
        val listener = LocationListener { source.trySetResult(it) }
        val looper = Looper.getMainLooper()
        manager.requestLocationUpdates(provider, 0L, 0f, listener, looper)
        source.task.addOnCompleteListener { manager.removeUpdates(listener) }
        if (request.durationMillis != Long.MAX_VALUE) {
            Handler(looper).postDelayed({ source.trySetResult(null) }, request.durationMillis)
        }
        return source.task
    }

    private fun newestLastKnown(): Location? = manager.getProviders(true)
        .mapNotNull { manager.getLastKnownLocation(it) }
        .maxByOrNull { it.elapsedRealtimeNanos }

    private fun ageMillis(location: Location) =
        SystemClock.elapsedRealtime() - location.elapsedRealtimeNanos / 1_000_000
}
