/*
 * Tests families. The first test goes through the Compose UI: an owner creates a family and sees
 * an invite code once, and a minor then joins with that code, typed in lower case. The second test
 * calls UserRepository and FamilyRepository directly. It checks that only minors get a guardian,
 * that a wrong code changes nothing, and that the stored member list is kept in join order.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.AppTest
import com.zalvivel.app.TestApp
import com.zalvivel.app.assertNoText
import com.zalvivel.app.data.FamilyRepository
import com.zalvivel.app.data.UserProfile
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FamilyJobTest : AppTest() {
    /** Starts the app (home) and opens Family. */
    private fun openFamily() {
        launch()
        rule.waitForText("Family")
        // performScrollTo brings the entry into view in case it sits below the fold.
        rule.onNodeWithText("Family").performScrollTo().performClick()
        rule.waitForText("Back")
    }

    @Test
    fun ownerCreatesFamilyAndAMinorJoinsByCode() {
        val owner = TestApp.member("Olga", "olga@example.com")
        openFamily()
        rule.onNodeWithText("Family name").performTextInput("Rivera")
        rule.onNodeWithText("Create family").performClick()
        // The screen warns that the code is shown only once, so the test reads it now.
        rule.waitForText("shown only once", substring = true)
        // Matches any node whose text fits CODE. The code is generated, so it is found by its
        // shape.
        val isCode = SemanticsMatcher("an invite code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(CODE) }
        }
        // single() expects the matched node to hold exactly one text.
        val code = rule.onNode(isCode).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        rule.waitForText("Olga (adult) - you")

        // Reopening as the owner must show the family name without any invite code.
        openFamily() // the code is shown once only
        rule.waitForText("Rivera")
        rule.assertNoText("Invite code", substring = true)

        // The joiner is created as a MINOR.
        val kid = TestApp.member("Mia", "mia@example.com", "MINOR", 2011)
        openFamily()
        rule.onNodeWithText("Invite code").performTextInput("WRONG234")
        rule.onNodeWithText("Join family").performClick()
        // An unknown code gives a clear error and joins nothing.
        rule.waitForText("Couldn't join: no family has that invite code.")
        // The lower-case code still joins, so codes are matched without regard to case.
        rule.onNodeWithText("Invite code").performTextReplacement(code.lowercase())
        rule.onNodeWithText("Join family").performClick()
        rule.waitForText("Joined family.")
        rule.waitForText("Mia (minor) - you")
        rule.onNodeWithText("Olga (adult)").assertExists()
        val profile = runBlocking { UserRepository().getProfile(kid) }!!
        // A minor who joins gets the family owner's uid as guardian.
        assertEquals(listOf(owner), profile.guardianUids)
    }

    @Test
    fun onlyMinorsGetAGuardianAndAWrongCodeJoinsNothing() = runBlocking {
        val users = UserRepository()
        listOf("owner" to "ADULT", "adult" to "ADULT", "stranger" to "MINOR").forEach { (uid, type) ->
            users.createProfile(UserProfile(uid, uid, type, 1990, 1))
        }
        val families = FamilyRepository()
        // createFamily returns the family together with its invite code.
        val (family, code) = families.createFamily("owner", "Rivera")
        assertTrue(families.joinFamily("adult", code))
        // The reversed code with "X" added is nine characters long, so it cannot match an
        // eight-character code.
        assertFalse(families.joinFamily("stranger", code.reversed() + "X"))

        val adult = users.getProfile("adult")!!
        // The adult is in the family but has no guardian.
        assertEquals(family.familyId to emptyList<String>(), adult.familyId to adult.guardianUids)
        val stranger = users.getProfile("stranger")!!
        // The failed join left the stranger's profile untouched.
        assertNull(stranger.familyId)
        assertTrue(stranger.guardianUids.isEmpty())
        val stored = FirebaseFirestore.getInstance().collection("families").document(family.familyId).get().await()
        // memberUids lists the owner first and then the adult, in join order.
        assertEquals(listOf("owner", "adult"), stored.get("memberUids"))
    }

    private companion object {
        val CODE = Regex("[A-HJ-NP-Z2-9]{8}")
    }
}
