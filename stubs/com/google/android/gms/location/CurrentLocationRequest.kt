// Stand-in for Google Play services' Fused Location Provider (its work is done by Play services,
// absent here): a one-shot location request. Defaults as the library's: balanced priority, a last
// fix up to a minute old, no duration limit.
package com.google.android.gms.location

class CurrentLocationRequest private constructor(
    val priority: Int,
    val maxUpdateAgeMillis: Long,
    val durationMillis: Long,
) {
    class Builder {
        private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        private var maxUpdateAgeMillis = 60_000L
        private var durationMillis = Long.MAX_VALUE

        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }
        fun build() = CurrentLocationRequest(priority, maxUpdateAgeMillis, durationMillis)
    }
}
