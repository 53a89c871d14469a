/*
 * Shows one distress alert as it changes and lets the viewer act on it: the sender can end it,
 * another user can respond and then mark arrival, and alerts from blocked senders are replaced by
 * an unblock prompt. All screen state lives in remembered Compose variables. One LaunchedEffect
 * streams the signal from DistressRepository, while a second loads the viewer's earlier response,
 * their location and a refreshed block list. The Column then shows exactly one of four branches:
 * loading, not found, blocked or full detail. The respond and arrive buttons change local state
 * before calling the repository, and set it back with an error message if the call throws.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.DistressSignal
import com.zalvivel.app.data.Safety
import com.zalvivel.app.data.SafetyRepository
import com.zalvivel.app.location.LatLng
import com.zalvivel.app.location.LocationHelper
import kotlinx.coroutines.launch

@Composable
fun SignalDetailScreen(navController: NavHostController, signalId: String) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val distressRepository = remember { DistressRepository() }
    // Read on every recomposition rather than remembered; comparing it with sig.userId is what
    // chooses between the sender's view and the responder's view below.
    val myId = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    var signal by remember { mutableStateOf<DistressSignal?>(null) }
    // Starts true and only the observer clears it, so the spinner stays until the first emission
    // arrives, even when that emission is null.
    var loading by remember { mutableStateOf(true) }
    // responded and arrived are local flags, not read from the signal; they are seeded from
    // getMyResponse and then flipped by the action buttons.
    var responded by remember { mutableStateOf(false) }
    var arrived by remember { mutableStateOf(false) }
    var myLocation by remember { mutableStateOf<LatLng?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Safety: hide alerts from users this device has blocked. Starts from the local cache
    // and is refreshed once the screen opens.
    val safety = remember { SafetyRepository(context) }
    // Seeded from the local cache so a blocked sender's alert is hidden from the first frame,
    // before the network refresh in the second effect replaces the set.
    var blockedIds by remember { mutableStateOf(safety.blocked()) }
    // Keyed on signalId, so a new id cancels this collection and starts another; every emission
    // replaces signal, and a null one leads to the not-found text.
    LaunchedEffect(signalId) {
        distressRepository.observeSignal(signalId).collect { s ->
            signal = s
            loading = false
        }
    }

    // Runs alongside the observer above; its steps are sequential, so the block list is refreshed
    // only after the response lookup and the location attempt finish.
    LaunchedEffect(signalId) {
        val mine = distressRepository.getMyResponse(signalId, myId)
        if (mine != null) {
            responded = true
            // A stored arrivedAt means arrival was already recorded, so the action area skips
            // straight to the arrived text.
            arrived = mine.arrivedAt != null
        }
        // Location failures are swallowed here so that refreshBlocked below still runs; without a
        // fix, myLocation stays null and LocationCard gets null coordinates for the viewer.
        try {
            val helper = LocationHelper(context)
            helper.getCurrentLocation()?.let {
                myLocation = it
            }
        } catch (e: Exception) { }
        blockedIds = safety.refreshBlocked()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Copied to a local val because signal is a delegated var, which Kotlin cannot smart-cast
        // to non-null across the branches.
        val sig = signal
        if (loading) {
            CircularProgressIndicator()
        } else if (sig == null) {
            Text("This alert couldn't be found — it may have been resolved.")
        } else if (sig.userId != myId && blockedIds.contains(sig.userId)) {
            Text("You blocked ${Safety.nameFor(sig.displayName)}. Their alerts are hidden from you.")
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = {
                coroutineScope.launch {
                    try {
                        safety.unblock(sig.userId)
                        // Removing the id locally makes the next recomposition fall through to the
                        // detail branch without waiting for another refresh.
                        blockedIds = blockedIds - sig.userId
                    } catch (e: Exception) {
                        error = "Couldn't unblock: ${e.message}"
                    }
                }
            }) { Text("Unblock") }
            // error is shared with the detail branch, so a message set here is still shown after
            // switching branches.
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Color.Red, style = MaterialTheme.typography.bodySmall) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the spare width, which pushes the safety menu to
                // the end of the row.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(sig.emergencyType, color = Color(0xFFD32F2F), style = MaterialTheme.typography.headlineSmall)
                    if (sig.isMinor) {
                        Spacer(Modifier.width(8.dp))
                        AssistChip(onClick = {}, label = { Text("MINOR ALERT") })
                    }
                }
                // Safety actions — never offered on the user's own alert.
                if (sig.userId != myId) {
                    // Adding the id to blockedIds makes the next recomposition switch to the
                    // blocked branch for this alert.
                    AlertSafetyMenu(sig, onBlocked = { blockedIds = blockedIds + it })
                }
            }

            if (sig.notes.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(sig.notes)
            }

            Spacer(Modifier.height(12.dp))

            LocationCard(
                lat = sig.latitude,
                lng = sig.longitude,
                label = sig.emergencyType,
                myLat = myLocation?.lat,
                myLng = myLocation?.lng
            )

            Spacer(Modifier.height(12.dp))

            // Both counts come from the observed signal, so they update as other responders act.
            Text("${sig.respondersCount} responding · ${sig.arrivedCount} arrived", style = MaterialTheme.typography.bodySmall)

            if (sig.hasOfflineMedicalId) {
                Spacer(Modifier.height(8.dp))
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))
                ) {
                    Text("📋 Medical ID attached", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                }
            }

            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(12.dp))

            // Action area
            if (sig.userId == myId) {
                // Owner view
                if (sig.isActive) {
                    Text(
                        "This is your alert. Nearby app users can see it and respond.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                    // Ending the alert changes no local state; the ended text appears only once
                    // the observed signal reports isActive as false.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                try {
                                    distressRepository.resolveDistress(signalId)
                                } catch (e: Exception) {
                                    error = "Couldn't end the alert: ${e.message}"
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                    ) { Text("I'm Safe — End Alert") }
                } else {
                    Text("You ended this alert. It's no longer shown to nearby users.", color = Color(0xFF2E7D32))
                }
            } else {
                // Responder view
                if (!sig.isActive) {
                    Text("This alert has ended — the sender marked themselves safe.", color = Color(0xFF2E7D32))
                } else when {
                    // The branches are checked in order. For example, a stored response without
                    // arrivedAt gives responded true and arrived false, so the screen skips this
                    // branch and shows the arrival button.
                    !responded -> {
                        // Setting responded before launching hides this button at once, so
                        // repeated taps cannot start a second request while the first is still
                        // running.
                        Button(onClick = {
                            responded = true
                            coroutineScope.launch {
                                try {
                                    distressRepository.respondTo(signalId, myId, "A nearby user")
                                } catch (e: Exception) {
                                    // Restores the button so the user can try responding again.
                                    responded = false
                                    error = "Couldn't record your response: ${e.message}"
                                }
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text("I'm Responding") }
                    }
                    !arrived -> {
                        // Same pattern as responding: arrived is set at once to hide the button,
                        // then reset if markArrived throws so the user can retry.
                        Button(
                            onClick = {
                                arrived = true
                                coroutineScope.launch {
                                    try {
                                        distressRepository.markArrived(signalId, myId)
                                    } catch (e: Exception) {
                                        arrived = false
                                        error = "Couldn't mark arrival: ${e.message}"
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                        ) { Text("I've Arrived") }
                    }
                    else -> {
                        Text("You're marked as arrived — the sender has been notified.", color = Color(0xFF2E7D32))
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Leaving the screen removes it from composition, which cancels any coroutines still
        // running from this remembered scope.
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}
