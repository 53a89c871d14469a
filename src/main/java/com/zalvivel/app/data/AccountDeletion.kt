package com.zalvivel.app.data

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.auth.GoogleSignIn
import com.zalvivel.app.localstore.BlockedStore
import com.zalvivel.app.localstore.EmergencyContactsStore
import com.zalvivel.app.localstore.LocalMedicalStore
import kotlinx.coroutines.tasks.await

/**
 * Deletes the signed-in user's account and data, in this order:
 *   1. Read my profile (to know my familyId, if any).
 *   2. Delete my distress_signals docs.
 *   3. Remove me from my family group (if any).
 *   4. Delete my private blocks doc and my user doc.
 *   5. Clear local stores.
 *   6. Delete the Firebase Auth user (re-authenticating if required) and sign out.
 */
object AccountDeletion {

    suspend fun deleteEverything(activity: Activity) {
        val auth = FirebaseAuth.getInstance()
        // Throws before anything is deleted when no user is signed in.
        val user = auth.currentUser ?: error("Not signed in")
        val uid = user.uid
        val db = FirebaseFirestore.getInstance()

        // 1. fetch profile to know family membership; a failed read stops here, before anything
        // is deleted, so the family never keeps a deleted uid
        val profile = UserRepository().getProfile(uid)

        // 2. purge signals owned by me (by userId)
        val signals = db.collection("distress_signals")
            .whereEqualTo("userId", uid)
            .get()
            .await()
        // batch writes in chunks of 400
        signals.documents.chunked(400).forEach { chunk ->
            val b = db.batch()
            // Firestore caps a batch at 500 writes, so 1,000 signals commit as 400, 400, 200.
            chunk.forEach { b.delete(it.reference) }
            b.commit().await()
        }

        // 3. remove my uid from my family group
        profile?.familyId?.let { fid ->
            runCatching {
                // A failed removal is ignored, so deletion continues even if the family doc is
                // gone.
                db.collection("families").document(fid)
                    .update("memberUids", FieldValue.arrayRemove(uid))
                    .await()
            }
        }

        // 4. delete private subdoc + user doc
        runCatching {
            db.collection("users").document(uid)
                .collection("private").document("blocks").delete().await()
        }
        // Not wrapped in runCatching, so a failure here stops local clearing and auth deletion.
        db.collection("users").document(uid).delete().await()

        // 5. clear local persisted state
        runCatching { EmergencyContactsStore(activity).clear() }
        runCatching { BlockedStore(activity).clear() }
        runCatching { LocalMedicalStore(activity).clear() }

        // 6. delete the auth user (may need re-auth)
        val current = auth.currentUser ?: return
        try {
            current.delete().await()
        } catch (e: FirebaseAuthRecentLoginRequiredException) {
            // Re-authenticate, then retry the deletion.
            GoogleSignIn.reauthenticate(activity)
            // Only one retry; a second failure propagates and sign-out is skipped.
            auth.currentUser?.delete()?.await()
        }
        // Reached only when auth deletion or its retry did not throw.
        GoogleSignIn.signOut(activity)
    }
}
