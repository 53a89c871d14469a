package com.zalvivel.app.data

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

/**
 * Whether to show the admin tools is decided by the "admin" custom claim on the
 * signed-in auth account, not by any in-app setting.
 */
object AdminLink {
    const val URL = "https://console.example"

    /**
     * True only when the signed-in account carries the "admin" custom claim.
     * Returns false when nobody is signed in, for non-admin sessions or on any
     * error, so the safe default is to show the participant screen.
     */
    suspend fun hasAdminClaim(): Boolean {
        return try {
            val user = FirebaseAuth.getInstance().currentUser ?: return false
            // Passing false reuses the cached ID token until it expires, so a newly granted or
            // revoked claim can take up to an hour to show.
            val token = user.getIdToken(false).await()
            // Only a boolean true counts; a claim stored as the string "true" yields false.
            token.claims["admin"] == true
        } catch (e: Exception) {
            false
        }
    }
}
