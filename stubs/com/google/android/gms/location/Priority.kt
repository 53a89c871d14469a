// Stand-in for Google Play services' Fused Location Provider (its work is done by Play services,
// absent here): the location priorities, with the library's values.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
