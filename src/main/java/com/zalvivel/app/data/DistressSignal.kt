/*
 * Maps one alert document from distress_signals, which DistressRepository reads through toObject;
 * every property has a default, so Firestore can build it without arguments.
 */
package com.zalvivel.app.data

import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * The PropertyName pairs keep the stored keys as isActive and isMinor, matching the keys
 * sendDistress writes.
 */
data class DistressSignal(
    var id: String = "",
    var userId: String = "",
    var displayName: String = "Anonymous",
    var emergencyType: String = "Other",
    var notes: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    @get:PropertyName("isActive")
    @set:PropertyName("isActive")
    var isActive: Boolean = true,
    var respondersCount: Int = 0,
    var arrivedCount: Int = 0,
    @get:PropertyName("isMinor")
    @set:PropertyName("isMinor")
    var isMinor: Boolean = false,
    var familyId: String? = null,
    var hasOfflineMedicalId: Boolean = false,
    @ServerTimestamp
    var createdAt: Date? = null,
)
