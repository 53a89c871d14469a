package com.zalvivel.app.ui.screens

import android.content.Context

import com.zalvivel.app.location.LatLng
import com.zalvivel.app.location.LocationHelper

/** Best-effort location fix; null on any failure. */
internal suspend fun loadLocation(context: Context): LatLng? = runCatching {
    // Building the helper is inside runCatching too, so its failures also yield null.
    val helper = LocationHelper(context)
    helper.getCurrentLocation()
}.getOrNull()
