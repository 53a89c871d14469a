package com.zalvivel.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.AccountFrozenException
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.EmergencyType
import com.zalvivel.app.data.RateLimitedException
import com.zalvivel.app.data.Safety
import com.zalvivel.app.data.SendResult
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.localstore.EmergencyContactsStore
import com.zalvivel.app.mesh.MeshAlert
import com.zalvivel.app.mesh.MeshService
import com.zalvivel.app.sms.SosTexter

import java.util.UUID

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends a distress alert: gets a location, broadcasts phone-to-phone over the
 * mesh, posts it via [DistressRepository.sendDistress], and optionally texts
 * emergency contacts. Each step is best-effort; [results] shows the outcome of
 * every step of this run, so a partial failure still shows what did succeed.
 */
internal suspend fun postDistressAlert(
    hasSavedMedicalId: Boolean,
    context: Context,
    repo: DistressRepository,
    results: MutableState<List<String>>,
    mentionMedicalId: MutableState<Boolean>,
    selectedType: MutableState<EmergencyType>,
    notes: MutableState<String>,
    postedId: MutableState<String>,
    showRequestReview: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    sent: MutableState<Boolean>
) {
    // Each note publishes a fresh copy of the whole log, so results holds only this run's steps,
    // in order.
    val log = ArrayList<String>()
    fun note(msg: String) {
        log.add(msg)
        results.value = log.toList()
    }
    // Best-effort location fix, giving up after 15 seconds.
    val location = withTimeoutOrNull(15_000) { loadLocation(context) }
    log.clear()
    note(
        if (location != null) "Location found."
        else "Couldn't get a location fix; sending without it."
    )
    val auth = FirebaseAuth.getInstance()
    val senderId = auth.currentUser?.uid ?: ""
    // Signed-in user's display name, falling back to "Someone".
    val senderName = runCatching {
        UserRepository().getProfile(senderId)
    }.getOrNull()?.displayName ?: "Someone"
    // Only mention the Medical ID if the toggle is on and one is saved.
    val shareMedicalId = mentionMedicalId.value && hasSavedMedicalId
    // This id is used only for the mesh alert; sendDistress is not given it.
    val messageId = UUID.randomUUID().toString()

    // Broadcast phone-to-phone over the mesh (works with no internet).
    val meshAlert = MeshAlert(
        id = messageId,
        senderName = senderName,
        emergencyType = selectedType.value.label,
        notes = notes.value,
        lat = location?.lat,
        lng = location?.lng,
        sentAtMillis = System.currentTimeMillis(),
        hasOfflineMedicalId = shareMedicalId,
        senderTag = Safety.meshTag(senderId)
    )
    // False when offline nearby alerts are turned off.
    val meshed = MeshService.send(context, meshAlert)
    note(
        if (meshed) "Broadcasting to SOS Beacon phones within about 100 m " +
            "(Bluetooth / Wi-Fi) for the next 10 minutes."
        else "Offline nearby alerts are off (turn them on from Home to reach " +
            "phones with no internet)."
    )

    // The mesh broadcast above has already gone out, with null coordinates when there was no fix.
    if (location == null) {
        // Posting needs a location; the contacts may still be texted below.
        note("Not posted to the network: an alert needs a location. Turn on location and try again.")
    } else {
        // The frozen and rate-limit catches must stay before the generic Exception catch, which
        // would otherwise take them first.
        try {
            val result = repo.sendDistress(
                emergencyType = selectedType.value.label,
                notes = notes.value,
                latitude = location.lat,
                longitude = location.lng,
                displayName = senderName,
                hasOfflineMedicalId = shareMedicalId
            )
            // Only Posted records a signal id; Queued leaves postedId as it was.
            when (result) {
                is SendResult.Posted -> {
                    postedId.value = result.signalId
                    note("Posted: people nearby and your family are being alerted.")
                }
                is SendResult.Queued -> note(
                    "No internet right now: your alert is saved and will " +
                        "post automatically when the phone reconnects."
                )
            }
        } catch (e: AccountFrozenException) {
            // Only a paused account offers the review request; other failures just add a note.
            note(e.message ?: "Account paused.")
            // Offer a review request for the paused account.
            showRequestReview.value = true
        } catch (e: RateLimitedException) {
            note(e.message ?: "Alert limit reached.")
        } catch (e: Exception) {
            note("Couldn't post to the network: ${e.message}")
        }
    }

    // Optionally text the saved emergency contacts.
    val emergencyContacts = runCatching { EmergencyContactsStore(context) }.getOrNull()
    // Texting runs whether or not the post succeeded. It is skipped with no note when the store
    // can't be built, textOnSos is off, or there are no contacts.
    if (emergencyContacts?.textOnSos == true && emergencyContacts.contacts().isNotEmpty()) {
        val body = SosTexter.buildMessage(
            senderName,
            selectedType.value.label,
            notes.value,
            location?.lat,
            location?.lng
        )
        val outcome = SosTexter.send(context, emergencyContacts.contacts(), body)
        note(
            when (outcome) {
                // Nothing is sent automatically; the user still has to tap Send.
                SosTexter.Outcome.OpenedMessagingApp -> "Opened your messaging app with the text ready: tap Send."
                SosTexter.Outcome.NoContacts -> "No emergency contacts to text."
                is SosTexter.Outcome.Failed -> "Couldn't text your contacts: ${outcome.reason}"
            }
        )
    }

    // These run once every step has finished, whatever each outcome, so sent means the run
    // finished, not that anything was delivered.
    sending.value = false
    sent.value = true
}

/** What a send ended with: the posted signal's id (null if none), every step's line, and whether the account is paused. */
internal class SendOutcome(val signalId: String?, val lines: List<String>, val broadcastBlocked: Boolean)

/** The send screen's entry: runs [postDistressAlert], handing each new step line to [onProgress]. */
internal suspend fun sendDistressSignal(
    context: Context,
    repo: DistressRepository,
    type: EmergencyType,
    note: String,
    includeMedicalId: Boolean,
    onProgress: (String) -> Unit,
): SendOutcome {
    val lines = mutableStateOf(emptyList<String>())
    val results = object : MutableState<List<String>> by lines {
        override var value: List<String>
            get() = lines.value
            set(v) {
                v.drop(lines.value.size).forEach(onProgress)
                lines.value = v
            }
    }
    val postedId = mutableStateOf("")
    val paused = mutableStateOf(false)
    postDistressAlert(
        includeMedicalId, context, repo, results, mutableStateOf(includeMedicalId), mutableStateOf(type),
        mutableStateOf(note), postedId, paused, mutableStateOf(true), mutableStateOf(false),
    )
    return SendOutcome(postedId.value.ifEmpty { null }, lines.value, paused.value)
}
