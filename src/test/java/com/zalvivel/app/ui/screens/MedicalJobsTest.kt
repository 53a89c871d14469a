/*
 * Tests the medical info screen, the offline Medical ID and the emergency texts. Each test
 * launches its own ActivityScenario instead of using launch(), adds it to scenarios, and tearDown
 * closes them all. Robolectric records the activities that were started, so nextStarted shows the
 * Medical ID intent, the dial intents and the SMS intent. The saved data is checked through
 * LocalMedicalStore and EmergencyContactsStore as well as on screen.
 */
package com.zalvivel.app.ui.screens

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvivel.app.AppTest
import com.zalvivel.app.MainActivity
import com.zalvivel.app.MedicalIdActivity
import com.zalvivel.app.TestApp
import com.zalvivel.app.assertNoText
import com.zalvivel.app.data.MedicalInfo
import com.zalvivel.app.localstore.EmergencyContact
import com.zalvivel.app.localstore.EmergencyContactsStore
import com.zalvivel.app.localstore.LocalMedicalStore
import com.zalvivel.app.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class MedicalJobsTest : AppTest() {
    /**
     * Holds every scenario opened in a test, including the Medical ID one started from a recorded
     * intent, so that each one gets closed.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before
    fun setUp() {
        TestApp.member("Ana", "ana@example.com")
    }

    @After
    fun tearDown() = scenarios.forEach { it.close() }

    /** Starts the app (home) and clicks [button]. */
    private fun openFromHome(button: String) {
        // Launches MainActivity directly, which opens home for the signed-in member.
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText(button)
        rule.onNodeWithText(button).performScrollTo().performClick()
        rule.waitForText("Back")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** The Medical ID's 911 and Back buttons must stay on screen however long the info is. */
    private fun tap(text: String) = rule.onNodeWithText(text).assertIsDisplayed().performClick()

    /**
     * Takes the next recorded started activity off the list. It returns null if none was started.
     */
    private fun nextStarted(): Intent = shadowOf(TestApp.context).nextStartedActivity

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone tall enough for the Medical ID's pinned buttons
    fun savedMedicalInfoShowsOnTheMedicalIdWithDialButtons() {
        openFromHome("Medical info")
        // The untidy list "asthma, ,diabetes " shows later as "asthma, diabetes": blank items are
        // dropped and spaces trimmed.
        rule.onNodeWithText("Medical conditions (comma-separated)").performTextInput("asthma, ,diabetes ")
        rule.onNodeWithText("Allergies (comma-separated)").performTextInput("penicillin")
        rule.onNodeWithText("Your emergency contact's name").performTextInput("Bo")
        rule.onNodeWithText("Your emergency contact's phone").performTextInput("555-0100")
        rule.onNodeWithText("Other important notes").performTextInput("Inhaler in bag")
        click("Save")
        rule.waitForText("Saved to this device only. Updated your offline Medical ID.")
        click("View Medical ID now")
        // The button starts MedicalIdActivity. The recorded intent is launched again below so its
        // screen can be checked.
        val medicalId = nextStarted()
        assertEquals(MedicalIdActivity::class.java.name, medicalId.component!!.className)
        // The home scenario is closed first, so only the Medical ID screen is running.
        scenarios.removeAt(0).close()

        val scenario = ActivityScenario.launch<MedicalIdActivity>(medicalId).also { scenarios += it }
        rule.waitForText("MEDICAL ID")
        // The contact line shows the name, two spaces and then the phone.
        listOf("Ana", "asthma, diabetes", "penicillin", "Bo  555-0100", "Inhaler in bag")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // A section with nothing saved is left out.
        rule.assertNoText("Disabilities / accessibility needs")
        tap("CALL 911")
        nextStarted().let { assertEquals(Intent.ACTION_DIAL to "tel:911", it.action to it.dataString) }
        tap("Call Emergency Contact")
        // The contact button dials the saved phone exactly as typed.
        nextStarted().let { assertEquals(Intent.ACTION_DIAL to "tel:555-0100", it.action to it.dataString) }
        tap("Back")
        // Back finishes the Medical ID activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun medicalIdWithNothingSavedSaysSoAndStillOffers911() {
        scenarios += ActivityScenario.launch(MedicalIdActivity::class.java)
        rule.waitForText("No medical info has been saved on this device yet.")
        // With no contact saved, only the 911 button is offered.
        rule.assertNoText("Call Emergency Contact")
        tap("CALL 911")
        assertEquals("tel:911", nextStarted().dataString)
    }

    @Test
    fun emergencyTextsSaveNumberedContactsAndTheSwitchAndSendATest() {
        val ctx = TestApp.context
        // The contact from the medical card fills the first slot of the texting list.
        LocalMedicalStore(ctx).save("Ana", MedicalInfo(emergencyContactName = "Bo", emergencyContactPhone = "555-0100"))
        openFromHome("Emergency texts")
        rule.onNodeWithText("Bo").assertExists() // the medical card's contact fills the first slot
        // Row 2 has a name but no phone, so saving drops it. Only 2 rows are saved.
        rule.onNodeWithText("Name 2").performTextInput("No number")
        rule.onNodeWithText("Name 3").performTextInput("Cy")
        // The padded phone is stored trimmed.
        rule.onNodeWithText("Phone 3").performTextInput(" 5550102 ")
        // The switch is on when the screen opens, because after this one click and a save,
        // textOnSos is false.
        click("Text these contacts when I send an SOS")
        click("Save")
        rule.waitForText("Saved 2 contact(s) on this phone.")
        val store = EmergencyContactsStore(ctx)
        assertEquals(listOf(EmergencyContact("Bo", "555-0100"), EmergencyContact("Cy", "5550102")), store.contacts())
        assertFalse(store.textOnSos)

        scenarios.removeAt(0).close()
        openFromHome("Emergency texts") // saved rows and switch come back
        rule.onNodeWithText("Cy").assertExists()
        // The switch comes back in the off state it was saved in.
        rule.onNodeWithText("Text these contacts when I send an SOS").assertIsOff()
        click("Send a test text to my contacts")
        rule.waitForText("Opened your messaging app with the test text.")
        val text = nextStarted()
        // The test text goes to both saved numbers, joined with ";".
        assertEquals(Intent.ACTION_SENDTO to "smsto:555-0100;5550102", text.action to text.dataString)
        assertTrue(text.getStringExtra("sms_body")!!.startsWith("TEST from SOS Beacon"))

        // Seven contacts, the first with a blank phone. The blank one is dropped and only the
        // first five with numbers are kept, as the next line expects: 5550101 to 5550105.
        store.save(List(7) { EmergencyContact("P$it", if (it == 0) " " else "555010$it") })
        assertEquals((1..5).map { "555010$it" }, store.contacts().map { it.phone })
    }

    @Test
    fun testTextWithNoNumbersAsksForOneAndOpensNothing() {
        openFromHome("Emergency texts")
        click("Send a test text to my contacts")
        rule.waitForText("Add at least one phone number first.")
        // With no numbers saved, no activity is started.
        assertNull(shadowOf(TestApp.context).nextStartedActivity)
    }
}
