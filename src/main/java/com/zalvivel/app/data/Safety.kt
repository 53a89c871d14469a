package com.zalvivel.app.data

import com.zalvivel.app.mesh.MeshAlert
import com.zalvivel.app.util.sha256Hex
import kotlin.math.abs

/**
 * Pure rules for block / report / mesh moderation.
 */
object Safety {

    // Cap on the number of blocked accounts.
    const val MAX_BLOCKED = 500

    /** Maximum length of a report note. */
    const val MAX_NOTE = 300

    /** Per-reporter cap on reports within a window. */
    const val MAX_REPORTS_PER_WINDOW = 20

    const val REPORT_THANKS =
        "Thanks. An admin will review it. Prank alerts get the account removed and permanently banned."

    /** One report per member per alert: the doc id is deterministic. */
    fun reportId(alertId: String, reporterUid: String): String = "${alertId}_$reporterUid"

    /** Free text on a report: trimmed and bounded. */
    fun cleanNote(note: String): String = note.trim().take(MAX_NOTE)

    /** Only another member's alert can be reported or blocked. */
    fun canReportOrBlock(senderUid: String, myUid: String): Boolean =
        senderUid.isNotBlank() && myUid.isNotBlank() && senderUid != myUid

    /**
     * Best name we can use for confirmation dialogs; falls back to a neutral phrase when the
     * display name is missing or blank.
     */
    fun nameFor(displayName: String?): String = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: "this person"

    /**
     * A null or blank name reads "Block this person? ...".
     */
    fun blockQuestion(displayName: String?): String =
        "Block ${nameFor(displayName)}? You won't see their alerts any more."

    /** Drops signals whose sender is blocked. */
    fun withoutBlocked(signals: List<DistressSignal>, blocked: Set<String>): List<DistressSignal> =
        if (blocked.isEmpty()) signals else signals.filter { it.userId !in blocked }

    // --- Mesh / BLE path -------------------------------------------------------------------
    // Mesh frames carry a pseudonym derived from the user's id instead of the id itself: the
    // same member always produces the same tag, so blocking still works on mesh alerts.

    /** Length of the mesh sender tag (a 16-hex sha256 prefix). */
    const val MESH_TAG_LENGTH = 16

    /** Shape of a valid mesh sender tag. */
    val MESH_TAG_PATTERN = Regex("[0-9a-f]{$MESH_TAG_LENGTH}")

    /** One hour, in milliseconds. */
    const val MESH_LOOKUP_MARGIN_MS = 60L * 60L * 1000L

    /**
     * The non-reversible mesh pseudonym for a UID. The prefix domain-separates this from any
     * other use of the hash.
     */
    fun meshTag(uid: String): String =
        if (uid.isBlank()) "" else sha256Hex("sosb-mesh-sender:$uid").take(MESH_TAG_LENGTH)

    /** Precompute blocked -> mesh tags for filtering heard BLE frames. */
    fun blockedMeshTags(blocked: Set<String>): Set<String> = blocked.map(::meshTag).toSet()

    /**
     * Drop mesh-heard alerts from blocked senders (matched on their tag). Anonymous frames
     * (blank tag) are never blocked this way.
     */
    fun meshWithoutBlocked(alerts: List<MeshAlert>, blockedTags: Set<String>): List<MeshAlert> =
        if (blockedTags.isEmpty()) alerts
        else alerts.filter { it.senderTag.isEmpty() || it.senderTag !in blockedTags }

    /**
     * Tie a heard mesh frame back to its network alert by tag + content, picking the one closest
     * in time. Returns null when the tag is malformed or nothing matches.
     */
    fun networkCopyOf(alert: MeshAlert, candidates: List<DistressSignal>): DistressSignal? {
        // Blank (anonymous) and malformed tags stop here, so no candidate is hashed for them.
        if (!MESH_TAG_PATTERN.matches(alert.senderTag)) return null
        // On equal time distance, minByOrNull keeps the earliest candidate in list order.
        return candidates
            .filter { it.userId.isNotBlank() && meshTag(it.userId) == alert.senderTag }
            .filter {
                // Match on content too, not only the tag: the same member keeps their tag across
                // alerts, so the tag alone can't tell which of their alerts was heard.
                it.emergencyType.take(50) == alert.emergencyType &&
                    it.notes.take(300) == alert.notes
            }
            .minByOrNull {
                // A missing createdAt counts as Long.MAX_VALUE / 2, so that candidate ranks last.
                // Halving keeps the subtraction from overflowing for ordinary millisecond times.
                abs((it.createdAt?.time ?: (Long.MAX_VALUE / 2)) - alert.sentAtMillis)
            }
    }

    /**
     * Apply "block" to the current set. Returns the new ordered list, or null when the cap is
     * reached. Idempotent.
     */
    fun addBlocked(current: List<String>, uid: String): List<String>? {
        // An already-blocked uid returns the list unchanged, even at the cap. Re-blocking
        // therefore never yields null.
        if (uid in current) return current
        // The cap applies only to new uids. With 500 entries, a new uid gives null.
        if (current.size >= MAX_BLOCKED) return null
        // Appending keeps the list in block order, and the check above means no duplicates.
        return current + uid
    }
}
