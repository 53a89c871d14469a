// Stand-in for Google Play services' Fused Location Provider (its work is done by Play services,
// absent here): the entry point that hands out the client.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
