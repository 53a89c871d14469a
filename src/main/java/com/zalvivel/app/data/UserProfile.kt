package com.zalvivel.app.data

import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * User profile document.
 */
data class UserProfile(
    var uid: String = "",
    var displayName: String = "",
    var accountType: String = "ADULT",
    var birthYear: Int = 0,
    var birthMonth: Int = 0,
    var familyId: String? = null,
    var guardianUids: List<String> = emptyList(),
    var lastLat: Double? = null,
    var lastLng: Double? = null,
    var consentAcceptedAt: Date? = null,
    var consentVersion: Int = 0,
    /** Stored under "isFrozen" so the getter/setter names don't change the Firestore field name. */
    @get:PropertyName("isFrozen")
    @set:PropertyName("isFrozen")
    var isFrozen: Boolean = false,
    var frozenReason: String? = null,
    var frozenAt: Date? = null,
    var sosCount: Int = 0,
    var sosWindowStart: Date? = null,
    var lastSosId: String? = null,
    var reportCount: Int = 0,
    var reportWindowStart: Date? = null,
    var lastReportId: String? = null,
    @ServerTimestamp
    var createdAt: Date? = null
)
