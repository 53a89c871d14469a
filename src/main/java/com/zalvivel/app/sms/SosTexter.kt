package com.zalvivel.app.sms

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalvivel.app.localstore.EmergencyContact
import java.util.Locale

/**
 * Texts emergency contacts through the phone's messaging app: the app opens with every number and
 * the text filled in, and the user taps Send.
 */
object SosTexter {
    sealed class Outcome {
        object OpenedMessagingApp : Outcome()
        object NoContacts : Outcome()
        data class Failed(val reason: String) : Outcome()
    }

    fun send(context: Context, contacts: List<EmergencyContact>, body: String): Outcome {
        val numbers = contacts.map { it.phone.trim() }.filter { it.isNotEmpty() }.distinct()
        if (numbers.isEmpty()) return Outcome.NoContacts
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.joinToString(";") { Uri.encode(it) }))
            .putExtra("sms_body", body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            Outcome.OpenedMessagingApp
        } catch (e: ActivityNotFoundException) {
            Outcome.Failed("no messaging app on this phone")
        } catch (e: Exception) {
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** The SOS text: who, what, notes when given, and a map link or "location unknown". */
    fun buildMessage(name: String, type: String, notes: String, lat: Double?, lng: Double?): String =
        buildString {
            append("SOS from ${name.ifBlank { "Someone" }}: $type. I need help.")
            if (notes.isNotBlank()) append("\n").append(notes.trim())
            append("\n")
            append(
                if (lat != null && lng != null) "Where I am: https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, lat, lng)
                else "My location is unknown.",
            )
        }
}
