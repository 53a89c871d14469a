/*
 * Checks the offline mesh rules without Android. MeshRelay takes each received alert with the
 * current time and returns a Decision: whether to show it, and an optional copy to pass on.
 * MeshAlert turns an alert into bytes and back, returning null for bad payloads. Safety drops
 * alerts whose tag belongs to a blocked user. JUnit builds a new instance for each test, so each
 * test starts with a new relay and keeps no memory of ids seen before.
 */
package com.zalvivel.app.mesh

import com.zalvivel.app.data.Safety
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshRulesTest {
    /**
     * A fixed clock in milliseconds. Alert timestamps and onReceived both use it, so age checks
     * never depend on the real time.
     */
    private val now = 1_700_000_000_000L

    /**
     * The alerts differ only in id, hop count, timestamp and tag, so the equality checks below
     * turn on those fields alone.
     */
    private fun alert(id: String = "a1", hops: Int = 0, at: Long = now, tag: String = "") =
        MeshAlert(id, "Ana", "Medical", "", null, null, at, false, hops, tag)

    @Test
    fun relayShowsOnceAndCountsHops() {
        val relay = MeshRelay()
        val first = relay.onReceived(alert(hops = 0), now)
        assertTrue(first.show)
        // The copy to relay carries one more hop than the alert it came from: 0 becomes 1.
        assertEquals(1, first.relay?.hops)
        // The id "a1" a second time is neither shown nor relayed, even with a different hop count,
        // so duplicates are caught by id.
        assertEquals(MeshRelay.Decision(false, null), relay.onReceived(alert(hops = 1), now))
        // A new id at 3 hops is still shown, but no copy is made, so the hop limit stops
        // forwarding, not display.
        val last = relay.onReceived(alert(id = "a2", hops = 3), now)
        assertTrue(last.show)
        assertNull(last.relay)
    }

    @Test
    fun relayDropsStaleFutureAndNegativeHops() {
        val relay = MeshRelay()
        val dropped = MeshRelay.Decision(false, null)
        // One millisecond beyond MAX_AGE_MS in the past, or beyond FUTURE_SKEW_MS in the future,
        // is enough to drop the alert.
        assertEquals(dropped, relay.onReceived(alert("old", at = now - MeshRelay.MAX_AGE_MS - 1), now))
        assertEquals(dropped, relay.onReceived(alert("future", at = now + MeshRelay.FUTURE_SKEW_MS + 1), now))
        assertEquals(dropped, relay.onReceived(alert("neg", hops = -1), now))
    }

    @Test
    fun decodeRejectsMalformedPayloads() {
        val good = String(alert().encode())
        // Decoding the encoded bytes gives back an alert equal to the original.
        assertEquals(alert(), MeshAlert.decode(good.toByteArray()))
        // The prefix is checked: the same JSON under another prefix decodes to null rather than
        // throwing.
        assertNull(MeshAlert.decode(good.replace("SOSB1:", "XXXX1:").toByteArray()))
        assertNull(MeshAlert.decode("SOSB1:{not json".toByteArray()))
        // A blank id is rejected even when the rest of the payload is well formed.
        assertNull(MeshAlert.decode(good.replace("\"id\":\"a1\"", "\"id\":\" \"").toByteArray()))
    }

    @Test
    fun blockedTagHiddenButBlankTagKept() {
        val blocked = Safety.blockedMeshTags(setOf("uid-blocked"))
        val fromBlocked = alert("b", tag = Safety.meshTag("uid-blocked"))
        val fromOther = alert("o", tag = Safety.meshTag("uid-other"))
        val anonymous = alert("n")
        val shown = Safety.meshWithoutBlocked(listOf(fromBlocked, fromOther, anonymous), blocked)
        // The anonymous alert has an empty tag and is kept, and the input order is preserved.
        assertEquals(listOf(fromOther, anonymous), shown)
        assertFalse(fromBlocked in shown)
    }
}
