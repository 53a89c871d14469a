package com.zalvivel.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.util.Age
import kotlinx.coroutines.tasks.await

/** Firestore access for user profiles. */
class UserRepository {
    private val db = FirebaseFirestore.getInstance()

    /**
     * set overwrites the whole document keyed by the profile's uid, including fields the profile
     * object does not carry.
     */
    suspend fun createProfile(profile: UserProfile) {
        db.collection("users").document(profile.uid).set(profile).await()
    }

    /** Records acceptance of the given consent notice version. */
    suspend fun acceptConsent(uid: String, version: Int) {
        // update fails if the user document does not exist yet. The timestamp comes from the
        // server, not the device clock.
        db.collection("users").document(uid).update(
            mapOf(
                "consentAcceptedAt" to FieldValue.serverTimestamp(),
                "consentVersion" to version,
            ),
        ).await()
    }

    suspend fun getProfile(uid: String): UserProfile? =
        db.collection("users").document(uid).get().await().toObject(UserProfile::class.java)

    /**
     * Client-side age transition: if this is a MINOR account whose 18th birthday
     * has passed, mark the account ADULT. Returns the resulting account type;
     * if the update fails, the current account type is returned unchanged.
     */
    suspend fun upgradeToAdultIfDue(profile: UserProfile): String {
        // Only MINOR accounts are checked; any other account type is returned as stored.
        if (profile.accountType == "MINOR" && Age.atLeastNow(profile.birthYear, profile.birthMonth, Age.ADULT_AGE)) {
            runCatching {
                db.collection("users").document(profile.uid)
                    .update("accountType", "ADULT").await()
                // runCatching is inline, so this leaves the whole function. If the update throws,
                // execution falls through to the stored type.
                return "ADULT"
            }
        }
        return profile.accountType
    }

    suspend fun updateLastLocation(uid: String, lat: Double, lng: Double) {
        db.collection("users").document(uid).update(
            mapOf("lastLat" to lat, "lastLng" to lng),
        ).await()
    }

}
