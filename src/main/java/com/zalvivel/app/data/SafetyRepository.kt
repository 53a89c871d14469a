package com.zalvivel.app.data

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.zalvivel.app.localstore.BlockedStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/**
 * Every blocklist and report operation the app performs, in one place.
 *
 * Blocks are kept on this phone and synced to `users/{uid}/private/blocks`.
 */
class SafetyRepository(context: Context) {

    private val db = FirebaseFirestore.getInstance()
    /**
     * The application context is kept so the repository holds no Activity.
     */
    private val store = BlockedStore(context.applicationContext)

    private fun myUid(): String =
        FirebaseAuth.getInstance().currentUser?.uid ?: error("Not signed in")

    private fun blocksRef(uid: String) = db.collection("users").document(uid)
        .collection("private").document("blocks")

    /**
     * The blocklist applied to this phone, or EMPTY if nobody is signed in.
     */
    fun blocked(): Set<String> = blockedOnThisPhone(store)

    fun nameOf(uid: String): String? = store.nameOf(uid)

    /** Pull the account blocklist down from the server. */
    suspend fun refreshBlocked(): Set<String> {
        // If nobody is signed in, this returns empty instead of raising the error myUid() would.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return emptySet()
        // Any failure of the fetch, not just a network one, falls back to the stored list.
        val snapshot = runCatching { blocksRef(uid).get().await() }.getOrNull()
            ?: // Fetch failed: use what we already have on this phone.
            return store.blocked(uid)
        // A missing or non-list "uids" field yields an empty list, and non-string entries are
        // dropped. The local list is then replaced wholesale.
        val uids = (snapshot.get("uids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        store.replaceAll(uid, uids)
        return store.blocked(uid)
    }

    /**
     * Block a person. Added to this phone first, then sent to the server;
     * if the server write fails, the local block is undone again.
     */
    suspend fun block(uid: String, name: String) {
        val me = myUid()
        if (!Safety.canReportOrBlock(uid, me)) throw ReportException("You can't block yourself.")
        // Reject a block over the limit rather than silently never storing it:
        // the caller then tells the user instead of pretending it worked.
        Safety.addBlocked(store.blocked(me).toList(), uid)
            ?: throw ReportException(
                "You've blocked 500 people, the most the app allows. Unblock someone first.",
            )
        // The block is stored here before the server write, so it takes effect on this phone
        // straight away.
        store.add(me, uid, Safety.nameFor(name))
        // Bounded wait: if the write does not settle in time we carry on,
        // and the block has already taken effect locally.
        val queued = db.collection("users").document(me).collection("private").document("blocks")
            .set(
                mapOf(
                    "uids" to FieldValue.arrayUnion(uid),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
        try {
            // A timeout returns null and throws nothing, so the local block stays. Only a failure
            // that arrives within WAIT_MS undoes it.
            withTimeoutOrNull(WAIT_MS) { queued.await() }
        } catch (e: CancellationException) {
            // The caller went away, not the write: the local block stays, as on a timeout.
            throw e
        } catch (e: Exception) {
            // The write failed. Remove it locally again so this phone no
            // longer pretends to have blocked a person who is not blocked.
            store.remove(me, uid)
            throw ReportException("Couldn't block them: ${e.message}")
        }
    }

    suspend fun unblock(uid: String) {
        val me = myUid()
        store.remove(me, uid)
        // The block is gone locally right away; the server write gets a
        // bounded wait and is not waited on past that.
        val queued = db.collection("users").document(me).collection("private").document("blocks")
            .set(
                mapOf(
                    "uids" to FieldValue.arrayRemove(uid),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
        // The local removal is never undone, whether the wait runs out or the write settles.
        withTimeoutOrNull(WAIT_MS) { queued.await() }
    }

    /**
     * Report an alert. A second report from the same person about the same
     * alert is not sent again.
     */
    suspend fun report(
        signal: DistressSignal,
        reason: ReportReason,
        note: String,
    ): ReportResult {
        val me = myUid()
        if (!Safety.canReportOrBlock(signal.userId, me)) {
            throw ReportException("You can't report your own alert.")
        }
        // This phone's own memory first: it is only written after a report
        // was committed.
        if (store.wasReported(me, signal.id)) return ReportResult.AlreadyReported

        val userRef = db.collection("users").document(me)
        val user = userRef.get().await().toObject(UserProfile::class.java)
            ?: throw ReportException("Finish setting up your profile first.")
        if (user.isFrozen) {
            throw ReportException("Your account is paused for review, so it can't send reports right now.")
        }

        // Report throttle, window rolled forward if it has elapsed.
        val windowStart = user.reportWindowStart?.time
        // The window is 24 hours, 24 × 3,600,000 = 86,400,000 ms. With no stored start, the window
        // counts as expired.
        val windowExpired = windowStart == null ||
            System.currentTimeMillis() - windowStart > 24L * 3_600_000L
        // Reports 1 to 20 pass. Once reportCount reaches 20 inside a live window, the report is
        // refused before anything is written.
        if (!windowExpired && user.reportCount >= Safety.MAX_REPORTS_PER_WINDOW) {
            throw ReportException("You've sent 20 reports in the last 24 hours, the most the app allows. Please try again later.")
        }

        // The id is built from the alert id and the reporter's uid, and both attempts use the same
        // value.
        val reportId = Safety.reportId(signal.id, me)
        val reportRef = db.collection("reports").document(reportId)
        val report = mapOf(
            "reporterUid" to me,
            "alertId" to signal.id,
            "reportedUid" to signal.userId,
            "reason" to reason.code,
            "note" to Safety.cleanNote(note),
            "createdAt" to FieldValue.serverTimestamp(),
            "status" to "open",
        )
        // The report and the counter update go out in one batch. The local
        // memory is written only after the commit returns.
        val sent = try {
            commit(reportId, user, reportRef, report, userRef, windowExpired)
        } catch (e: FirebaseFirestoreException) {
            // windowExpired comes from this phone's clock and a profile read made earlier, so it
            // can disagree with the server. A refusal is therefore retried once with the window
            // assumption flipped.
            if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
            // Refused: retry once with the other window assumption.
            // A second refusal is turned into a message a person can act on
            // instead of a Firebase code.
            try {
                // The retry reuses the same report map and profile snapshot, with only the fresh
                // flag flipped.
                commit(reportId, user, reportRef, report, userRef, !windowExpired)
            } catch (retryError: FirebaseFirestoreException) {
                if (retryError.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                    throw ReportException(
                        "Couldn't send the report. You may have reported this alert already, or it may have been removed.",
                    )
                }
                throw retryError
            }
        }
        store.markReported(me, signal.id)
        // Sent means the commit finished within WAIT_MS. A null from the timeout gives Queued, and
        // the alert is still marked reported here.
        return if (sent == true) ReportResult.Sent else ReportResult.Queued
    }

    /**
     * Send one attempt of the report commit.
     *
     * @return true once the batch has been committed, or null if it did not
     * settle within [WAIT_MS]. Firestore exceptions propagate to the caller.
     */
    private suspend fun commit(
        reportId: String,
        user: UserProfile,
        reportRef: DocumentReference,
        report: Map<String, Any>,
        userRef: DocumentReference,
        fresh: Boolean,
    ): Boolean? {
        // A fresh window restarts the counter at 1 with a new window start;
        // otherwise the counter is advanced.
        val userPatch = if (fresh) mapOf(
            "reportCount" to 1,
            "reportWindowStart" to FieldValue.serverTimestamp(),
            "lastReportId" to reportId,
        ) else mapOf(
            "reportCount" to (user.reportCount + 1),
            "lastReportId" to reportId,
        )
        // Both writes go in one batch, so the report and the counter change are committed together
        // or not at all.
        val write = db.batch().set(reportRef, report)
            .update(userRef, userPatch)
            .commit()
        // The value is null when the batch has not settled in time. Firestore errors are not
        // caught here.
        return withTimeoutOrNull(WAIT_MS) {
            write.await()
            true
        }
    }

    companion object {
        /** How long to wait for a server write to settle before carrying on. */
        private const val WAIT_MS = 10_000L

        /** Tags to hide nearby: the people blocked on this phone, hidden. */
        fun blockedMeshTags(context: Context): Set<String> =
            Safety.blockedMeshTags(blockedOnThisPhone(BlockedStore(context.applicationContext)))

        /**
         * The blocklist for whoever is signed in here, or NOTHING if we
         * cannot say who that is.
         */
        private fun blockedOnThisPhone(store: BlockedStore): Set<String> =
            FirebaseAuth.getInstance().currentUser?.uid?.let(store::blocked).orEmpty()
    }
}
