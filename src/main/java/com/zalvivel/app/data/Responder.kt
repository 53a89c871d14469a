package com.zalvivel.app.data

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * A user who responded to a signal.
 */
data class Responder(
    var userId: String = "",
    var displayName: String = "Anonymous",
    /** Filled in by the server timestamp. */
    @ServerTimestamp
    var respondedAt: Date? = null,
    /** When the responder arrived, if known. */
    var arrivedAt: Date? = null
)
