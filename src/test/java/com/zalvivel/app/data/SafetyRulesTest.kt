/*
 * Checks SafetyRepository's report and block limits against the in-process Firestore. Its
 * securityRules lambda takes a document path and the written data and returns whether the write is
 * allowed. Before each test the backend is reset and two members are signed in. Rae is signed in
 * last, so she is the account that reports and blocks, and Sam sends every test alert. Refusals
 * come back as ReportException, and its message is what each check compares.
 */
package com.zalvivel.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.TestApp
import com.zalvivel.app.localstore.BlockedStore
import java.util.Date
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafetyRulesTest {
    private val db = FirebaseFirestore.getInstance()
    private lateinit var sender: String
    private lateinit var me: String
    private lateinit var safety: SafetyRepository

    @Before
    fun twoMembers() {
        TestApp.reset()
        sender = TestApp.member("Sam", "sam@example.com")
        me = TestApp.member("Rae", "rae@example.com")
        safety = SafetyRepository(TestApp.context)
    }

    private fun alert(id: String) = DistressSignal(id = id, userId = sender, displayName = "Sam")

    private fun report(id: String) = runBlocking { safety.report(alert(id), ReportReason.SPAM, " note ") }

    /**
     * Fails the test unless the block throws a ReportException, and otherwise returns that
     * exception's message.
     */
    private fun refused(block: () -> Unit): String? = runCatching(block).exceptionOrNull()
        .also { assertTrue("$it", it is ReportException) }?.message

    private fun profile() = runBlocking { db.collection("users").document(me).get().await() }
        .toObject(UserProfile::class.java)!!

    @Test
    fun twentyReportsADayOnePerAlertAndTheWindowRollsOver() {
        // Reports a0 to a19 fill the window. The twenty-first, a20, is refused, and the stored
        // count stays at 20.
        repeat(20) { assertEquals(ReportResult.Sent, report("a$it")) }
        assertEquals(
            "You've sent 20 reports in the last 24 hours, the most the app allows. Please try again later.",
            refused { report("a20") },
        )
        assertEquals(20, profile().reportCount)

        // 25 × 3,600,000 ms puts the window start 25 hours back, past 24 hours. So the next report
        // opens a new window and the count restarts at 1.
        val dayAgo = Timestamp(Date(System.currentTimeMillis() - 25L * 3_600_000L))
        runBlocking { db.collection("users").document(me).update("reportWindowStart", dayAgo).await() }
        assertEquals(ReportResult.Sent, report("a20"))
        assertEquals(1, profile().reportCount)
        // A second report of one alert sends nothing.
        assertEquals(ReportResult.AlreadyReported, report("a20"))
        assertEquals(1, profile().reportCount)
        // The report is stored under the alert id joined to the reporter's uid, and the note "
        // note " is saved trimmed.
        val stored = runBlocking { db.collection("reports").document("a20_$me").get().await() }
        assertEquals(listOf(me, sender, "spam", "note"), listOf("reporterUid", "reportedUid", "reason", "note").map { stored[it] })
        assertEquals("You can't report your own alert.", refused { runBlocking { safety.report(alert("x").copy(userId = me), ReportReason.SPAM, "") } })
    }

    @Test
    fun aRefusedReportIsRetriedOnceWithTheWindowFlipped() {
        // Records every write to Rae's user document and refuses the first one. After the first
        // append the list has size 1 and the write is refused; on the second it has size 2 and the
        // write is allowed. Writes to other paths are allowed.
        val userWrites = mutableListOf<Map<String, Any?>?>()
        db.securityRules = { path, data ->
            if (path == "users/$me") userWrites += data
            path != "users/$me" || userWrites.size > 1
        }
        assertEquals(ReportResult.Sent, report("a1"))
        // No window yet: tried as a fresh window, then retried as one that is running.
        assertTrue(userWrites[0]!!["reportWindowStart"] is Timestamp)
        // The count arrives as a Long. The accepted write sets no window start, which is why the
        // start is still null below.
        assertEquals(1L, userWrites[1]!!["reportCount"])
        assertNull(profile().reportWindowStart)

        // Refusing every write to the user document makes both attempts fail, which gives the
        // generic message.
        db.securityRules = { path, _ -> path != "users/$me" }
        assertEquals(
            "Couldn't send the report. You may have reported this alert already, or it may have been removed.",
            refused { report("a2") },
        )
        db.securityRules = null
        assertEquals(ReportResult.Sent, report("a2"))
    }

    @Test
    fun fiveHundredBlocksAtMostAndARefusedBlockIsUndone() {
        BlockedStore(TestApp.context).replaceAll(me, (1..500).map { "u$it" })
        assertEquals(
            "You've blocked 500 people, the most the app allows. Unblock someone first.",
            refused { runBlocking { safety.block("u501", "Zed") } },
        )
        // u7 is already among the 500, so blocking it again succeeds without growing the list and
        // records the new name.
        runBlocking { safety.block("u7", "Sev") }
        assertEquals(500, safety.blocked().size)
        assertEquals("Sev", safety.nameOf("u7"))

        runBlocking { safety.unblock("u7") }
        // After the unblock the list holds 499. Refusing the server write to the blocks document
        // makes the block fail, and the local list must not keep u7.
        db.securityRules = { path, _ -> !path.endsWith("private/blocks") }
        assertTrue(refused { runBlocking { safety.block("u7", "Sev") } }!!.startsWith("Couldn't block them: "))
        assertTrue("u7" !in safety.blocked())
        assertEquals("You can't block yourself.", refused { runBlocking { safety.block(me, "Me") } })
    }

    @Test
    fun aBlockWhoseCallerIsCancelledStaysAndIsNoError() {
        // The screen goes away, cancelling its scope, while the block's server write settles.
        assertNull(runCatching { runBlocking { launch { cancel(); safety.block(sender, "Sam") }.join() } }.exceptionOrNull())
        assertTrue(sender in safety.blocked())
    }

    @Test
    fun blockedSendersAreHiddenOnlyForTheAccountThatBlocked() {
        runBlocking { safety.block(sender, "Sam") }
        val other = DistressSignal(id = "b", userId = "someone-else")
        assertEquals(listOf(other), Safety.withoutBlocked(listOf(alert("a"), other), safety.blocked()))
        // Another account signed in on this phone has its own (empty) list.
        TestApp.member("Ola", "ola@example.com")
        assertEquals(emptySet<String>(), safety.blocked())
        assertEquals(2, Safety.withoutBlocked(listOf(alert("a"), other), safety.blocked()).size)
    }
}
