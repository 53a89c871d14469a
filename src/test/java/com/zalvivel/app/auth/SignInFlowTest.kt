package com.zalvivel.app.auth

import android.app.Activity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.zalvivel.app.AppTest
import com.zalvivel.app.assertNoText
import com.zalvivel.app.data.AdminLink
import com.zalvivel.app.data.UserProfile
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.waitForText
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class SignInFlowTest : AppTest() {
    private fun showHome() = rule.waitForText("Active alerts near you")

    private fun signInAs(email: String) {
        System.setProperty("standin.google.email", email)
        rule.waitForText("Continue with Google")
        rule.onNodeWithText("Continue with Google").performClick()
    }

    private fun fillProfile(name: String, year: Int, month: Int) {
        rule.waitForText("Set up your profile")
        rule.onNodeWithText("Name").performTextInput(name)
        rule.onNodeWithText("Birth year (e.g. 1990)").performTextInput("$year")
        rule.onNodeWithText("Birth month (1-12)").performTextInput("$month")
        rule.onNodeWithText("Continue").performClick()
    }

    /**
     * Launches a fresh activity and runs the suspend block on it with runBlocking. onActivity runs
     * synchronously, so result is set before the !!, and runCatching carries any exception back to
     * the test thread, where it is thrown again.
     */
    private fun <T> onActivity(block: suspend (Activity) -> T): T {
        var result: Result<T>? = null
        launch().onActivity { result = runCatching { runBlocking { block(it) } } }
        return result!!.getOrThrow()
    }

    @Test
    fun newAccountSetsUpProfileAcceptsConsentAndReachesHome() {
        launch()
        signInAs("new.member@example.com")
        fillProfile("Ana", 1990, 4)
        rule.waitForText("Before you continue")
        rule.onNodeWithText("I understand and agree").performClick()
        rule.onNodeWithText("Continue").performClick()
        showHome()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val profile = runBlocking { UserRepository().getProfile(uid) }!!
        // Comparing one list shows all three stored values whenever any of them differs.
        assertEquals(listOf("Ana", "ADULT", 2), listOf(profile.displayName, profile.accountType, profile.consentVersion))
    }

    @Test
    fun returningAccountGoesStraightToHome() {
        System.setProperty("standin.google.email", "returning@example.com")
        onActivity { activity ->
            val uid = GoogleSignIn.signIn(activity)
            UserRepository().createProfile(UserProfile(uid, "Ben", "ADULT", 1980, 1))
            UserRepository().acceptConsent(uid, 2)
        }
        // There is no sign-in step here: the Firebase user from the block above is still current,
        // so the app goes straight to home.
        launch() // still signed in
        showHome()
        onActivity { GoogleSignIn.signOut(it) }
        launch()
        signInAs("returning@example.com")
        showHome()
    }

    @Test
    fun cancelledSignInStaysOnSignIn() {
        System.setProperty("standin.google.cancel", "true")
        launch()
        signInAs("cancel@example.com")
        // After a cancel the button is still usable, no sign-in error is shown and there is no
        // Firebase user.
        rule.onNodeWithText("Continue with Google").assertIsEnabled()
        rule.assertNoText("Couldn't sign in", substring = true)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun under13IsRefused() {
        launch()
        signInAs("young@example.com")
        // Born in January ten years back, so the age is about ten whatever today's month is. The
        // refusal comes before any write, so no profile exists afterwards.
        fillProfile("Kid", Calendar.getInstance().get(Calendar.YEAR) - 10, 1)
        rule.waitForText("You must be at least 13 to use SOS Beacon.")
        assertNull(runBlocking { UserRepository().getProfile(FirebaseAuth.getInstance().currentUser!!.uid) })
    }

    @Test
    fun claimsComeFromTheTokenAndDeleteNeedsARecentSignIn() {
        System.setProperty("standin.google.admin", "true")
        onActivity { activity ->
            GoogleSignIn.signIn(activity)
            assertTrue(AdminLink.hasAdminClaim())
            val user = FirebaseAuth.getInstance().currentUser!!
            // The test expects six minutes after sign-in to fall outside the recent-login window.
            // So the first delete fails, and only succeeds after reauthenticate.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
            val stale = runCatching { user.delete().await() }.exceptionOrNull()
            assertTrue(stale is FirebaseAuthRecentLoginRequiredException)
            GoogleSignIn.reauthenticate(activity)
            user.delete().await()
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }
}
