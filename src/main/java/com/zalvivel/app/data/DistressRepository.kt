package com.zalvivel.app.data

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import java.text.DateFormat
import java.util.Date

/**
 * Stored documents live under this name, so renaming it hides existing signals.
 */
private const val COLLECTION = "distress_signals"
private const val RESPONDERS_SUBCOLLECTION = "responders"

class DistressRepository {
    private val db = FirebaseFirestore.getInstance()

    /**
     * Posts a new distress signal if the abuse limits allow.
     *
     * The counter on the profile is checked first, and the send is refused with a
     * [RateLimitedException] if the daily limit has already been reached.
     */
    suspend fun sendDistress(
        emergencyType: String,
        notes: String,
        latitude: Double,
        longitude: Double,
        displayName: String,
        hasOfflineMedicalId: Boolean,
    ): SendResult {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalStateException("Not signed in")
        val userRef = db.collection("users").document(uid)
        val prof = userRef.get().await().toObject(UserProfile::class.java)
            ?: throw IllegalStateException("No profile yet")
        if (prof.isFrozen) {
            throw AccountFrozenException(
                "This account is paused for review, so it can't send alerts right now. " +
                    "You can request a review below. In an emergency, call 911."
            )
        }

        val windowStart = prof.sosWindowStart?.time
        val inWindow = windowStart != null && (System.currentTimeMillis() - windowStart) <= WINDOW_MS
        if (inWindow && prof.sosCount >= MAX_SOS_PER_WINDOW) {
            val retry = windowStart!! + WINDOW_MS
            val retryAt = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(retry))
            throw RateLimitedException(
                "You've sent $MAX_SOS_PER_WINDOW alerts in the last 24 hours, the limit that keeps " +
                    "the network from being flooded. You can send another after $retryAt. " +
                    "If this is an emergency, call 911 now."
            )
        }

        val docRef = db.collection(COLLECTION).document()
        val data = hashMapOf<String, Any?>(
            "id" to docRef.id,
            "userId" to uid,
            "displayName" to displayName.take(100),
            "emergencyType" to emergencyType.take(50),
            "notes" to notes.take(1000),
            "latitude" to latitude,
            "longitude" to longitude,
            "isActive" to true,
            "respondersCount" to 0,
            "arrivedCount" to 0,
            "isMinor" to (prof.accountType == "MINOR"),
            "familyId" to prof.familyId,
            "hasOfflineMedicalId" to hasOfflineMedicalId,
            "createdAt" to FieldValue.serverTimestamp(),
        )

        val ok = commit(docRef, data, prof, userRef, resetWindow = !inWindow)
        return if (ok == true) SendResult.Posted(docRef.id) else SendResult.Queued(docRef.id)
    }

    /**
     * Creates the signal and advances the counter together.
     *
     * If the window has rolled over, the counter starts again rather than inheriting an old count.
     *
     * @return null when the commit is not acknowledged within [COMMIT_WAIT_MS], meaning the send is
     * treated as queued.
     */
    private suspend fun commit(
        docRef: DocumentReference,
        data: HashMap<String, Any?>,
        prof: UserProfile,
        userRef: DocumentReference,
        resetWindow: Boolean,
    ): Boolean? {
        val batch = db.batch()
        batch.set(docRef, data)
        batch.update(
            userRef,
            if (resetWindow) {
                mapOf("sosCount" to 1, "sosWindowStart" to FieldValue.serverTimestamp(), "lastSosId" to docRef.id)
            } else {
                mapOf("sosCount" to prof.sosCount + 1, "lastSosId" to docRef.id)
            },
        )
        // Bound the wait for the commit so an unacknowledged send is reported as queued.
        val commit = batch.commit()
        return withTimeoutOrNull(COMMIT_WAIT_MS) {
            commit.await()
            true
        }
    }

    /** Files an appeal for a frozen account. */
    suspend fun requestAccountReview(message: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalStateException("Not signed in")
        db.collection("frozen_appeals").add(
            mapOf(
                "uid" to uid,
                "message" to message.take(1000),
                "resolved" to false,
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
    }

    suspend fun resolveDistress(signalId: String) {
        db.collection(COLLECTION).document(signalId).update("isActive", false).await()
    }

    suspend fun getSignal(signalId: String): DistressSignal? =
        db.collection(COLLECTION).document(signalId).get().await().toObject(DistressSignal::class.java)

    /** Live view of one alert. */
    fun observeSignal(signalId: String): Flow<DistressSignal?> = callbackFlow {
        val reg = db.collection(COLLECTION).document(signalId).addSnapshotListener { snap, err ->
            if (err != null) { trySend(null); return@addSnapshotListener }
            trySend(snap?.toObject(DistressSignal::class.java))
        }
        awaitClose { reg.remove() }
    }

    /** The caller's own response record, or null if they have not responded to this alert. */
    suspend fun getMyResponse(signalId: String, userId: String): Responder? = runCatching {
        db.collection(COLLECTION).document(signalId)
            .collection(RESPONDERS_SUBCOLLECTION).document(userId).get().await()
            .toObject(Responder::class.java)
    }.getOrNull()

    /** Records that the caller is coming. */
    suspend fun respondTo(signalId: String, userId: String, displayName: String) {
        val alert = db.collection(COLLECTION).document(signalId)
        val mine = alert.collection(RESPONDERS_SUBCOLLECTION).document(userId)
        // Count each person once, so a second tap is a no-op instead of inflating respondersCount.
        if (mine.get().await().exists()) return
        val batch = db.batch()
        batch.set(
            mine,
            mapOf(
                "userId" to userId,
                "displayName" to displayName.take(100),
                "respondedAt" to FieldValue.serverTimestamp(),
                "arrivedAt" to null,
            ),
        )
        batch.update(alert, "respondersCount", FieldValue.increment(1))
        batch.commit().await()
    }

    /** Confirms physical presence on scene. */
    suspend fun markArrived(signalId: String, userId: String) {
        val alert = db.collection(COLLECTION).document(signalId)
        val mine = alert.collection(RESPONDERS_SUBCOLLECTION).document(userId)
        val batch = db.batch()
        batch.update(mine, "arrivedAt", FieldValue.serverTimestamp())
        batch.update(alert, "arrivedCount", FieldValue.increment(1))
        batch.commit().await()
    }

    /** Alerts posted at or after [fromMillis], oldest first. */
    suspend fun postedSince(fromMillis: Long, limit: Long = 300): List<DistressSignal> {
        val snap = db.collection(COLLECTION)
            .whereGreaterThanOrEqualTo("createdAt", Timestamp(Date(fromMillis)))
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .limit(limit)
            .get().await()
        return snap.documents.mapNotNull { it.toObject(DistressSignal::class.java) }
    }

    /** One-shot read of the newest active signals. */
    suspend fun recentActive(limit: Long = 100): List<DistressSignal> {
        val snap = db.collection(COLLECTION)
            .whereEqualTo("isActive", true)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(limit)
            .get().await()
        return snap.documents.mapNotNull { it.toObject(DistressSignal::class.java) }
    }

    /** Live feed of active signals near a point, newest first. */
    fun observeActiveNearby(lat: Double, lng: Double, radiusKm: Double = RADIUS_KM): Flow<List<DistressSignal>> = callbackFlow {
        val ref = db.collection(COLLECTION)
            .whereEqualTo("isActive", true)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(200)
        val reg = ref.addSnapshotListener { snap, err ->
            if (err != null || snap == null) { trySend(emptyList()); return@addSnapshotListener }
            val list = snap.documents
                .mapNotNull { it.toObject(DistressSignal::class.java) }
                .filter { haversineKm(lat, lng, it.latitude, it.longitude) <= radiusKm }
            trySend(list)
        }
        awaitClose { reg.remove() }
    }

    companion object {
        const val RADIUS_KM = 8.0
        // How long to wait for the Firestore commit to be acknowledged before treating the send
        // as queued.
        private const val COMMIT_WAIT_MS = 10_000L
        const val MAX_SOS_PER_WINDOW = 3
        const val WINDOW_MS = 86_400_000L // 24 hours

        // Great-circle distance in km, used to drop signals outside the radius.
        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return r * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }
    }
}
