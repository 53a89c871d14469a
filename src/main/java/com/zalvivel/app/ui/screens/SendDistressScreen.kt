/*
 * Renders an SOS form where the user picks an EmergencyType, adds an optional note and opts in to
 * sharing a saved medical ID, then sends a distress signal and shows the outcome on the same
 * screen. Local state drives the flow: the form stays up while done is false, submitting locks the
 * send button and shows progress lines, and a successful send flips done so the result lines and
 * navigation buttons replace the form. Sending needs fine location permission first, and a blocked
 * broadcast adds a button that asks admins for an account review through the same repository.
 */
package com.zalvivel.app.ui.screens

import android.Manifest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.EmergencyType
import com.zalvivel.app.localstore.EmergencyContactsStore
import com.zalvivel.app.localstore.LocalMedicalStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun SendDistressScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so
    // Cancel or back navigation during a send ends the in-flight work.
    val scope = rememberCoroutineScope()
    // Checked on each send tap; until it is granted, the tap only asks for permission.
    val permission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)

    // Remembered so the send and the review request share one repository instance across
    // recompositions.
    val repo = remember { DistressRepository() }
    var type by remember { mutableStateOf(EmergencyType.OTHER) }
    var note by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<String>>(emptyList()) }
    // Stays null unless a send succeeds, and null hides the View my signal button.
    var postedSignalId by remember { mutableStateOf<String?>(null) }
    var includeMedicalId by remember { mutableStateOf(false) }
    // Whether a non-blank medical ID is saved on this device.
    val hasSavedMedicalId = remember {
        // Read once when the screen enters composition, because remember has no keys; a medical ID
        // saved elsewhere is not seen until the screen is re-entered. Any error while loading
        // counts as no saved ID instead of crashing the UI.
        runCatching {
            val medical = LocalMedicalStore(context).load()?.second
            medical != null && !medical.isBlank
        }.getOrDefault(false)
    }
    // Number of contacts texted on SOS; zero when texting is turned off.
    val contactCount = remember {
        runCatching {
            val store = EmergencyContactsStore(context)
            // Gives 0 when SOS texting is off, even if contacts are stored, and also when reading
            // the store throws.
            if (store.textOnSos) store.contacts().size else 0
        }.getOrDefault(0)
    }
    // Set only from a successful send's broadcastBlocked flag; once true, the review button stays
    // for the rest of the screen's life.
    var showRequestReview by remember { mutableStateOf(false) }
    // Becomes true only after a review request succeeds, which disables the button so it cannot be
    // sent twice.
    var reviewRequested by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
            Text(
                "Choose the situation. SOS is saved privately: SMS/WhatsApp/text contacts when configured, admin broadcast records when online, and final emergency actions when possible.",
                modifier = Modifier.padding(14.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(12.dp))

        if (!done) {
            Text("What's happening?", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // The weight lets the list fill the space left over, so the buttons below stay pinned
            // at the bottom however many types there are.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Cards follow the enum's declaration order; tapping one replaces the single
                // selection.
                items(EmergencyType.entries.toList()) { t ->
                    val selected = type == t
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable { type = t },
                        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text("${typeEmoji(t)}  ${t.label}", fontWeight = FontWeight.SemiBold)
                            Text(
                                if (t == EmergencyType.OTHER) "Send a signal for anything else going on."
                                else "We'll alert responders.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The tip appears only under the selected card, and only when that
                            // type has one.
                            if (selected) t.tip?.let { sendDistressTip(it, t, context) }
                        }
                    }
                }

                // The note field and summary form the last list item, so they scroll with the type
                // cards.
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it },
                            label = { Text("Note (optional)") },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 2,
                        )
                        // What responders receive.
                        Text("This sends", fontWeight = FontWeight.Bold)
                        Text("• Your location (good GPS), if location permission is on")
                        // Both the bullet text and the opt-in checkbox hang on this flag, which
                        // was fixed when the screen first composed.
                        if (hasSavedMedicalId) {
                            Text("• Saved medical ID or allergies")
                        } else {
                            Text("• Medical ID — not saved on this phone yet (optional)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Zero covers three cases: texting turned off, no contacts stored, or a
                        // read failure.
                        if (contactCount > 0) {
                            Text("• Your emergency contacts (SMS / WhatsApp / text to selected numbers)")
                        } else {
                            Text("• Other responders — admin broadcast / emergency contact text if no phone contacts are configured",
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Without a saved ID the checkbox is hidden, so includeMedicalId stays
                        // false.
                        if (hasSavedMedicalId) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = includeMedicalId, onCheckedChange = { includeMedicalId = it })
                                Text("Include saved medical ID in the admin broadcast")
                            }
                        }
                    }
                }
            }
        } else {
            // Success state — replaces the form.
            Text(
                "SOS sent",
                color = Color(0xFFD32F2F),
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(8.dp))
            Column(Modifier.weight(1f)) {
                results.forEach { line ->
                    Text("• $line", modifier = Modifier.padding(vertical = 4.dp))
                }
            }
        }

        // While sending, results holds the starting location line plus each onProgress message, in
        // arrival order.
        if (submitting) {
            results.forEach { r ->
                Text("• $r", style = MaterialTheme.typography.bodySmall)
            }
        }

        if (showRequestReview) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Without a signed-in user the tap does nothing and no line is added.
                        val me = FirebaseAuth.getInstance().currentUser?.uid
                        if (me != null) {
                            // A success appends a line and locks the button. A failure other than
                            // cancellation appends the error and leaves the button enabled for
                            // another try; a cancellation adds nothing.
                            runCatching {
                                repo.requestAccountReview(
                                    message = "User initiated SOS broadcast — persistent posting block triggered moderation workflow.",
                                )
                            }.fold(
                                onSuccess = {
                                    results = results + "Review request queued for admins."
                                    reviewRequested = true
                                },
                                onFailure = {
                                    if (it !is CancellationException) {
                                        // Appended rather than replacing results, so the earlier
                                        // send lines stay visible.
                                        results = results + "Review request failed: ${it.message ?: "retry later"}"
                                    }
                                },
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !reviewRequested,
            ) { Text(if (reviewRequested) "Review requested" else "Request account review") }
            Spacer(Modifier.height(8.dp))
        }

        if (!done) {
            Button(
                onClick = {
                    if (!permission.status.isGranted) {
                        permission.launchPermissionRequest()
                        return@Button
                    }
                    submitting = true
                    results = listOf("Getting your location…")
                    scope.launch {
                        // The medical ID is included only when one is saved and the box is ticked.
                        // On success the returned lines replace the progress list. On failure the
                        // list becomes a single error line, done stays false, and the form remains
                        // for a retry.
                        runCatching {
                            sendDistressSignal(
                                context = context,
                                repo = repo,
                                type = type,
                                note = note,
                                includeMedicalId = hasSavedMedicalId && includeMedicalId,
                                onProgress = { results = results + it },
                            )
                        }.fold(
                            onSuccess = { profile ->
                                postedSignalId = profile.signalId
                                results = profile.lines
                                // Offer an account review when the server rejected the broadcast.
                                showRequestReview = profile.broadcastBlocked
                                done = true
                            },
                            onFailure = { e ->
                                if (e is CancellationException) throw e
                                results = listOf("SOS failed: ${e.message ?: "unknown error"}. Try again.")
                            },
                        )
                        // Runs after either outcome so the button is enabled again, for example
                        // after a failure.
                        submitting = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
            ) {
                Text(if (submitting) "Sending…" else "Broadcast SOS now")
            }
            Spacer(Modifier.height(8.dp))
            // Cancel stays enabled during a send, and popping the screen cancels the coroutine
            // started in scope.
            TextButton(onClick = { navController.popBackStack() }) { Text("Cancel") }
        } else {
            // The id is put into the route as it is; launchSingleTop keeps a second tap from
            // stacking a duplicate detail screen.
            postedSignalId?.let { id ->
                Button(
                    onClick = { navController.navigate("signal_detail/$id") { launchSingleTop = true } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("View my signal") }
                Spacer(Modifier.height(8.dp))
            }
            // launchSingleTop avoids adding a new home entry on top when home is already the top
            // destination.
            OutlinedButton(
                onClick = { navController.navigate("home") { launchSingleTop = true } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Back to home") }
        }
    }
}

/** The symbol shown before each emergency type's label. */
private fun typeEmoji(t: EmergencyType): String = when (t) {
    // The when has no else branch, so a new EmergencyType entry needs a case here before the code
    // compiles.
    EmergencyType.MEDICAL -> "🚑"
    EmergencyType.OVERDOSE -> "💊"
    EmergencyType.MENTAL_HEALTH -> "💜"
    EmergencyType.FIRE -> "🔥"
    EmergencyType.GAS_LEAK -> "⚠️"
    EmergencyType.SEVERE_WEATHER -> "🌪️"
    EmergencyType.CRIME_IN_PROGRESS -> "🚨"
    EmergencyType.DOMESTIC_VIOLENCE -> "🏠"
    EmergencyType.SEXUAL_ASSAULT -> "🛑"
    EmergencyType.CHILD_ABDUCTION -> "🧒"
    EmergencyType.POLICE_BRUTALITY -> "👮"
    EmergencyType.ROAD_RAGE -> "🚗"
    EmergencyType.ACCIDENT -> "💥"
    EmergencyType.CAR_TROUBLE -> "🔧"
    EmergencyType.ANIMAL_ATTACK -> "🐕"
    EmergencyType.LOST_STRANDED -> "🧭"
    EmergencyType.OTHER -> "❗"
}
