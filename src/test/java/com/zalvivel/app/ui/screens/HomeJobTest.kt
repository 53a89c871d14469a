/*
 * Compose tests of the home screen. setUp fixes the location, and home() launches and waits for
 * the SOS button. scrollTo retries until the feed has filled in, and opens taps an entry, checks
 * the screen it opens and goes back. One test opens every home entry and checks that the
 * background alert check is scheduled. The other signs out, then signs back in and deletes the
 * account, checking that the auth user, the profile and the member's active alert are gone.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.AppTest
import com.zalvivel.app.TestApp
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeJobTest : AppTest() {
    @Before
    fun setUp() = TestApp.locate(40.0, -74.0)

    private fun home() {
        launch()
        rule.waitForText("SEND\nSOS")
    }

    /** Scrolls home until [text] shows (the feed fills in after the location is found). */
    private fun scrollTo(text: String) = rule.waitUntil(10_000) {
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Scrolls home to [entry], taps it, waits for [shows] and comes back. */
    private fun opens(entry: String, shows: String) {
        scrollTo(entry)
        rule.onNodeWithText(entry).performClick()
        rule.waitForText(shows, substring = true)
        // Goes back through the back dispatcher, as the system back gesture does.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("SEND\nSOS")
    }

    @Test
    fun homeShowsTheFeedAndOpensEveryScreen() {
        TestApp.member("Sam", "sam@example.com")
        runBlocking { DistressRepository().sendDistress("Fire", "Smoke in the hall", 40.01, -74.0, "Sam", false) }
        // Set before the viewer signs in. The test then expects an "Admin" entry on home.
        System.setProperty("standin.google.admin", "true")
        TestApp.member("Vic", "vic@example.com")
        home()
        scrollTo("Smoke in the hall")
        opens("SEND\nSOS", "What's happening?")
        opens("View nearby alerts", "Nearby active alerts")
        opens("Medical info", "Stored only on this device")
        opens("Emergency texts", "Text these contacts when I send an SOS")
        opens("Family", "Create a family group")
        opens("Leave a tip", "Tips are paid through Google Play")
        opens("Admin", "Open the admin console")
        opens("Blocked people", "You haven't blocked anyone.")
        // "Open" is the feed alert's button, and it leads to the responding screen.
        opens("Open", "I'm Responding")
        // Reaching home schedules the background alert check.
        val work = WorkManager.getInstance(TestApp.context).getWorkInfosForUniqueWork("alert_check_periodic").get()
        assertEquals(1, work.size)
    }

    @Test
    fun signOutThenDeleteAccount() {
        TestApp.member("Ana", "ana@example.com")
        home()
        opens("Sign out", "Sign out?")
        // Restricts the click to the dialog's button, because home's entry has the same text.
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Continue with Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The first activity is closed before the member signs in again and home is launched anew.
        scenario?.close()

        val uid = TestApp.member("Ana", "ana@example.com")
        runBlocking { DistressRepository().sendDistress("Fire", "", 40.0, -74.0, "Ana", false) }
        home()
        scrollTo("Delete account")
        rule.onNodeWithText("Delete account").performClick()
        rule.onNodeWithText("Delete forever").performClick()
        rule.waitForText("Continue with Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(runBlocking { UserRepository().getProfile(uid) })
        // The alert sent just before the deletion no longer shows as active.
        assertEquals(emptyList<Any>(), runBlocking { DistressRepository().recentActive() })
    }
}
