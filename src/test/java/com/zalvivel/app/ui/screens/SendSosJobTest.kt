/*
 * Drives the SOS send flow under Robolectric. Tests either tap through the home and send screens
 * with the Compose rule or call sendDistressSignal directly through send(). They then check the
 * outcome lines shown, the SMS intents Robolectric records instead of launching, and the Firestore
 * documents left behind. setUp fixes the phone at 40.0, -74.0 and registers Ana through
 * TestApp.member, keeping her uid so tests can edit her profile. tearDown stops MeshService; only
 * the first test starts it, so the others send with it off.
 */
package com.zalvivel.app.ui.screens

import android.location.LocationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.AppTest
import com.zalvivel.app.TestApp
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.EmergencyType
import com.zalvivel.app.localstore.EmergencyContact
import com.zalvivel.app.localstore.EmergencyContactsStore
import com.zalvivel.app.mesh.MeshService
import com.zalvivel.app.waitForText
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SendSosJobTest : AppTest() {
    private val db = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestApp.locate(40.0, -74.0)
        uid = TestApp.member("Ana", "ana@example.com")
    }

    @After
    fun tearDown() = MeshService.stop(TestApp.context)

    /** From home, opens the send screen and picks [type]. */
    private fun pickFromHome(type: String) {
        launch()
        rule.waitForText("SEND\nSOS")
        rule.onNodeWithText("SEND\nSOS").performClick()
        // The type list scrolls, so the row is brought into view before it is clicked; onNode
        // needs exactly one node with a scroll action on screen.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(type, substring = true))
        rule.onNodeWithText(type, substring = true).performClick()
    }

    /** From home, picks [type] on the send screen, types [note] and broadcasts. */
    private fun sendFromHome(type: String, note: String) {
        pickFromHome(type)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Note (optional)"))
        // hasSetTextAction selects the note field, so this relies on it being the only text field
        // on the send screen.
        rule.onNode(hasSetTextAction()).performTextInput(note)
        rule.onNodeWithText("Broadcast SOS now").performClick()
        // Waiting here means every later assertion runs against the finished outcome screen.
        rule.waitForText("SOS sent")
    }

    /**
     * Matches a substring and only asserts that the node is in the tree, so a line scrolled off
     * screen still passes.
     */
    private fun line(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    @Test
    fun sendsAnSosAndOpensIt() {
        // Started here so the outcome includes the mesh broadcast line; tearDown stops it again.
        MeshService.start(TestApp.context)
        EmergencyContactsStore(TestApp.context).save(listOf(EmergencyContact("Mom", "5550100")))
        sendFromHome("Mental health crisis", "On the bridge")
        line("Posted: people nearby and your family are being alerted.")
        line("Broadcasting to SOS Beacon phones")
        line("Opened your messaging app with the text ready")
        // Robolectric records the SMS intent rather than opening an app; nextStartedActivity takes
        // the oldest recorded one, the text to the saved contact.
        val sms = shadowOf(TestApp.context).nextStartedActivity
        assertEquals("smsto:5550100", sms.dataString)
        rule.onNodeWithText("View my signal").performClick()
        rule.waitForText("I'm Safe — End Alert")
        rule.onNodeWithText("On the bridge").assertExists()
    }

    @Test
    fun theChosenTypeShowsItsTipAndHotline() {
        pickFromHome("Mental health crisis")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Text 988"))
        rule.onNodeWithText("Suicide & Crisis Lifeline", substring = true).assertExists()
        rule.onNodeWithText("Text 988").performClick()
        // The hotline button also goes out as an smsto intent, here to 988 rather than to a saved
        // contact.
        assertEquals("smsto:988", shadowOf(TestApp.context).nextStartedActivity.dataString)
    }

    @Test
    fun aPausedAccountIsOfferedAReview() {
        // Freezing Ana's profile before sending makes the send end in the paused outcome instead
        // of a posted alert.
        runBlocking { db.collection("users").document(uid).update("isFrozen", true).await() }
        sendFromHome("Fire", "Kitchen")
        line("paused for review")
        rule.onNodeWithText("Request account review").performClick()
        rule.waitForText("Review request queued for admins.", substring = true)
        val appeals = runBlocking { db.collection("frozen_appeals").whereEqualTo("uid", uid).get().await() }
        // Exactly one appeal document for Ana; recentActive staying empty shows that the frozen
        // send posted no signal.
        assertEquals(1, appeals.documents.size)
        assertEquals(emptyList<Any>(), runBlocking { DistressRepository().recentActive() })
    }

    private fun send(): SendOutcome = runBlocking {
        // Calls the send logic without the UI: a Fire alert with an empty note and an empty
        // callback as the last argument.
        sendDistressSignal(TestApp.context, DistressRepository(), EmergencyType.FIRE, "", false) {}
    }

    @Test
    fun threeAlertsADayThenRefusedUntilTheWindowPasses() {
        // Each of the first three sends posts a signal and gets an id; the fourth is refused with
        // no id.
        repeat(3) { assertTrue(send().signalId != null) }
        val fourth = send()
        assertNull(fourth.signalId)
        assertTrue(fourth.lines.any { "You've sent 3 alerts in the last 24 hours" in it })
        // Once 24 hours have passed since the window opened, the count starts again.
        val dayAgo = Date(System.currentTimeMillis() - DistressRepository.WINDOW_MS - 60_000)
        // Moving the window start back by WINDOW_MS plus one minute puts it past the limit, so the
        // next send opens a new window.
        runBlocking { db.collection("users").document(uid).update("sosWindowStart", dayAgo).await() }
        assertTrue(send().signalId != null)
        val profile = runBlocking { db.collection("users").document(uid).get().await() }
        // Firestore returns whole numbers as Long; 1 rather than 4 shows the count restarted with
        // this send.
        assertEquals(1L, profile.get("sosCount"))
    }

    @Test
    fun withoutALocationNothingIsPostedButContactsAreTexted() {
        val gps = shadowOf(TestApp.context.getSystemService(LocationManager::class.java))
        // With the GPS provider off, the send has no position, which is the case this test covers.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        EmergencyContactsStore(TestApp.context).save(listOf(EmergencyContact("Mom", "5550100")))
        val outcome = send()
        assertNull(outcome.signalId)
        assertTrue(outcome.lines.any { it.startsWith("Not posted to the network: an alert needs a location.") })
        // MeshService is not started in this test, and the outcome reports offline nearby alerts
        // as off.
        assertTrue(outcome.lines.any { it.startsWith("Offline nearby alerts are off") })
        assertEquals("smsto:5550100", shadowOf(TestApp.context).nextStartedActivity.dataString)
        // Contacts are still texted, yet nothing reaches the list of active signals.
        assertEquals(emptyList<Any>(), runBlocking { DistressRepository().recentActive() })
    }
}
