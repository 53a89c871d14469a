/*
 * Tests SosTexter. send hands the SMS text to the messaging app through an ACTION_SENDTO intent
 * and reports an Outcome. buildMessage builds the text from the name, type, notes and an optional
 * position. Robolectric records started activities, so nextStartedActivity shows what send asked
 * Android to open, or null if it opened nothing.
 */
package com.zalvivel.app.sms

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvivel.app.localstore.EmergencyContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SosTexterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun sendOpensTheMessagingAppWithEveryNumberAndTheText() {
        // The middle contact's number is only a space, so it must be left out.
        val contacts = listOf(
            EmergencyContact("Ana", "+1 555 0100"),
            EmergencyContact("Blank", " "),
            EmergencyContact("Bo", "5550101"),
        )
        assertEquals(SosTexter.Outcome.OpenedMessagingApp, SosTexter.send(app, contacts, "Help me"))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("smsto", sent.data!!.scheme)
        // The numbers are joined with ";" in list order. The spaces inside a number are kept, and
        // only the blank entry is dropped.
        assertEquals("+1 555 0100;5550101", sent.data!!.schemeSpecificPart)
        // The text goes in the "sms_body" extra, not in the URI.
        assertEquals("Help me", sent.getStringExtra("sms_body"))
    }

    @Test
    fun sendWithNoNumberIsNoContactsAndOpensNothing() {
        // An empty number counts as no contact at all, so the result is NoContacts rather than an
        // empty recipient list.
        val outcome = SosTexter.send(app, listOf(EmergencyContact("Ana", "")), "Help me")
        assertEquals(SosTexter.Outcome.NoContacts, outcome)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun messageLinksTheLocationOrSaysItIsUnknown() {
        val located = SosTexter.buildMessage("Ana", "Fire", "Kitchen", 40.7128, -74.006)
        assertTrue(located.contains("Ana") && located.contains("Fire") && located.contains("Kitchen"))
        // Coordinates are printed with six decimals, so -74.006 becomes -74.006000 in the link.
        assertTrue(located.contains("https://maps.google.com/?q=40.712800,-74.006000"))
        val unknown = SosTexter.buildMessage("Ana", "Fire", " ", null, null)
        // With null coordinates there is no maps link, and the text says the location is unknown.
        // Blank notes are allowed.
        assertTrue(!unknown.contains("maps.google.com") && unknown.contains("location is unknown"))
    }
}
