/*
 * Decides whether to show each received alert and which copy of it to forward, remembering up to
 * capacity recent ids. onReceived marks an id seen before its age and hop checks, so later repeats
 * of a rejected alert are also dropped.
 */
package com.zalvivel.app.mesh

/** Pure relay decision + dedup, testable without Android. */
class MeshRelay(
    private val maxHops: Int = MAX_HOPS,
    private val maxAgeMs: Long = MAX_AGE_MS,
    private val capacity: Int = 500,
) {
    data class Decision(val show: Boolean, val relay: MeshAlert?)

    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun markSeen(id: String) {
        seen.remove(id)
        seen.add(id)
        /**
         * Remove-then-add moves a repeated id to the newest position, so eviction drops the least
         * recently marked id.
         */
        while (seen.size > capacity) seen.remove(seen.first())
    }

    @Synchronized
    fun hasSeen(id: String): Boolean = id in seen

    @Synchronized
    fun onReceived(alert: MeshAlert, nowMillis: Long): Decision {
        if (alert.id in seen) return Decision(show = false, relay = null)
        markSeen(alert.id)

        val age = nowMillis - alert.sentAtMillis
        // Reject stale, or absurdly future-dated (within 10 min skew allowance).
        val valid = age <= maxAgeMs && age >= -FUTURE_SKEW_MS
        if (!valid) return Decision(show = false, relay = null)
        // A negative hop count is malformed; drop it.
        if (alert.hops < 0) return Decision(show = false, relay = null)
        // With maxHops 3, an alert at hops 2 is forwarded at hops 3, and an alert at hops 3 is
        // shown but not forwarded.
        val relay = if (alert.hops < maxHops)
            alert.copy(hops = alert.hops + 1) else null
        return Decision(show = true, relay = relay)
    }

    companion object {
        const val MAX_HOPS = 3
        const val MAX_AGE_MS = 2 * 60 * 60_000L
        const val FUTURE_SKEW_MS = 10 * 60_000L
    }
}
