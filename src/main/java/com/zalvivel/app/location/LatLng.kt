/*
 * Holds one latitude and longitude pair.
 */
package com.zalvivel.app.location

data class LatLng(val lat: Double, val lng: Double)
