/*
 * Full-app Compose tests for alerts. A sender posts an alert through DistressRepository, and a
 * viewer opens the app at a fixed location through TestApp.locate. The tests follow the nearby
 * list, the detail screen, the responding and arrived counts, the sender ending the alert, a
 * response refused by the database rules, the map button of an offline mesh alert, and report,
 * block and unblock. TestApp.member changes who is signed in, so order matters: samSends signs in
 * the sender before writing, and openAs signs in the viewer before launch().
 */
package com.zalvivel.app.ui.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.AppTest
import com.zalvivel.app.TestApp
import com.zalvivel.app.assertNoText
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.Safety
import com.zalvivel.app.mesh.MeshAlert
import com.zalvivel.app.mesh.MeshAlertStore
import com.zalvivel.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlertJobsTest : AppTest() {
    /** Sam posts an SOS [km] north of the responder's spot (40, -75). */
    private fun samSends(notes: String, km: Double) {
        TestApp.member("Sam", "sam@example.com")
        // Only the latitude moves. For example, 7.5 km gives 40 + 7.5 / 111.19, about 40.0675, due
        // north of the viewer's spot.
        runBlocking { DistressRepository().sendDistress("Medical", notes, 40.0 + km / KM_PER_DEGREE, -75.0, "Sam", false) }
    }

    /** Signs [name] in at (40, -75) and opens the app on Home. */
    private fun openAs(name: String) {
        TestApp.member(name, "${name.lowercase()}@example.com")
        // Fixes the device location that the nearby distances are measured from.
        TestApp.locate(40.0, -75.0)
        launch()
        // Waiting for this button means home has loaded.
        rule.waitForText("View nearby alerts")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun responderSeesNearbyAlertRespondsAndArrivesThenSenderEndsIt() {
        samSends("fell on the stairs", 7.5)
        samSends("too far away", 8.5) // newer, so it would be listed first
        openAs("Rae")
        click("View nearby alerts")
        rule.waitForText("fell on the stairs")
        // The 8.5 km alert is missing while the 7.5 km one is listed, so the test expects the
        // nearby cut-off between those distances.
        rule.assertNoText("too far away")
        click("Open")
        // The distance is worked out from the two positions and shown to one decimal.
        rule.waitForText("About 7.5 km from you")
        // A new alert starts with both counts at zero.
        rule.waitForText("0 responding · 0 arrived")
        click("I'm Responding")
        rule.waitForText("1 responding · 0 arrived")
        click("I've Arrived")
        rule.waitForText("1 responding · 1 arrived")
        rule.waitForText("You're marked as arrived", substring = true)

        // The sender sees the counts on their own alert and ends it.
        openAs("Sam")
        click("View nearby alerts")
        rule.waitForText("fell on the stairs")
        // The sender's own alert offers "View" instead of "Open".
        click("View")
        rule.waitForText("1 responding · 1 arrived")
        click("I'm Safe — End Alert")
        rule.waitForText("You ended this alert. It's no longer shown to nearby users.")
        click("Back")
        // An ended alert disappears from the nearby list.
        rule.waitForText("No active alerts nearby right now.")
    }

    @Test
    fun aRefusedResponseLeavesTheButtonToTryAgain() {
        samSends("stuck in a lift", 1.0)
        openAs("Rae")
        click("View nearby alerts")
        rule.waitForText("stuck in a lift")
        click("Open")
        rule.waitForText("I'm Responding")
        // The rule lambda refuses any write whose path contains "/responders/", so only the
        // response fails.
        FirebaseFirestore.getInstance().securityRules = { path, _ -> "/responders/" !in path }
        click("I'm Responding")
        rule.waitForText("Couldn't record your response", substring = true)
        // A refused response does not move on to the arrived step.
        rule.assertNoText("I've Arrived")
        // Null removes the rule, so the retry goes through.
        FirebaseFirestore.getInstance().securityRules = null
        click("I'm Responding")
        rule.waitForText("1 responding · 0 arrived")
    }

    @Test
    fun anOfflineAlertsMapButtonWithNoMapsAppKeepsTheScreen() {
        // The current time is used, so the stored mesh alert is fresh enough to be listed.
        MeshAlertStore(TestApp.context).add(MeshAlert("m1", "Ana", "Medical", "heard offline", 40.0, -75.0, System.currentTimeMillis(), false))
        openAs("Rae")
        click("View nearby alerts")
        rule.waitForText("heard offline")
        // With activity checking on, starting an intent that no installed app can handle throws.
        // The test then expects the screen to survive the map button.
        shadowOf(TestApp.context).checkActivities(true)
        click("Open in Google Maps")
        rule.waitForText("heard offline")
    }

    @Test
    fun responderReportsOnceBlocksTheSenderAndUnblocksFromBlockedPeople() {
        samSends("prank?", 1.0)
        openAs("Rae")
        click("View nearby alerts")
        rule.waitForText("prank?")
        // The first report gets the thanks, and the second report on the same alert is refused as
        // already sent.
        repeat(2) {
            rule.onNodeWithContentDescription("Report or block").performClick()
            click("Report inappropriate content")
            click("Prank or fake alert")
            click("Send report")
            rule.waitForText(if (it == 0) Safety.REPORT_THANKS else "You've already reported this alert.")
            click("OK")
        }

        rule.onNodeWithContentDescription("Report or block").performClick()
        click("Block Sam")
        rule.waitForText(Safety.blockQuestion("Sam"))
        click("Block")
        // Blocking hides the sender's alert from the nearby list at once.
        rule.waitForText("No active alerts nearby right now.")
        click("Back")
        rule.waitForText("No active alerts nearby right now.") // Home's feed too

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Blocked people"))
        click("Blocked people")
        rule.waitForText("Sam")
        click("Unblock")
        rule.waitForText("You haven't blocked anyone.")
        click("Back to settings")
        click("View nearby alerts")
        // After unblocking, the alert is listed again.
        rule.waitForText("prank?")
    }

    private companion object {
        /**
         * 6371 km, the mean Earth radius, times π / 180 gives about 111.19 km per degree of
         * latitude.
         */
        const val KM_PER_DEGREE = 6371.0 * Math.PI / 180
    }
}
