package com.zalvivel.app.data

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/** A family unit. */
data class Family(
    var familyId: String = "",
    var name: String = "",
    var ownerUid: String = "",
    var memberUids: List<String> = emptyList(),
    var inviteCodeHash: String = "",
    @ServerTimestamp
    var createdAt: Date? = null,
)
