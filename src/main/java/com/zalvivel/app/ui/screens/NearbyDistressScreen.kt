/*
 * Lists active distress alerts near the user from two sources: alerts heard offline from nearby
 * phones, read from MeshAlertStore, and live signals from DistressRepository watched around the
 * device's current location. A local blocked set filters both lists. It starts from
 * SafetyRepository's stored list, is refreshed once when the screen enters composition, and grows
 * whenever a card's safety menu reports a block. Location permission controls whether the live
 * query runs at all. SignalSummaryCard draws each live signal.
 */
package com.zalvivel.app.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.R
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.DistressSignal
import com.zalvivel.app.data.Safety
import com.zalvivel.app.data.SafetyRepository
import com.zalvivel.app.location.LocationHelper
import com.zalvivel.app.mesh.MeshAlertStore

@Composable
fun NearbyDistressScreen(navController: NavHostController) {
    val context = LocalContext.current
    val locationPermission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
    val repo = remember { DistressRepository() }
    val safety = remember { SafetyRepository(context) }
    // orEmpty yields a String even when no user is signed in, so the own-alert check on mesh cards
    // still has a value to compare.
    val myUid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    // Seeding from the stored list lets filtering work on the first frame, before the refresh
    // below replaces it.
    var blocked by remember { mutableStateOf(safety.blocked()) }
    LaunchedEffect(Unit) {
        blocked = safety.refreshBlocked()
    }
    var signals by remember { mutableStateOf<List<DistressSignal>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var myLat by remember { mutableStateOf<Double?>(null) }
    var myLng by remember { mutableStateOf<Double?>(null) }

    // Keyed on the grant state: when not granted, the effect clears the spinner, asks for permission
    // and returns, and a later grant changes the key and restarts it to fetch the location.
    LaunchedEffect(locationPermission.status.isGranted) {
        if (!locationPermission.status.isGranted) {
            loading = false
            locationPermission.launchPermissionRequest()
            return@LaunchedEffect
        }
        loading = true
        // With no location fix, the spinner is cleared and no query starts, so the empty-list
        // message shows.
        val loc = LocationHelper(context).getCurrentLocation() ?: run {
            loading = false
            return@LaunchedEffect
        }
        myLat = loc.lat
        myLng = loc.lng
        // collect suspends for as long as the effect lives, and each emission replaces the whole
        // list. A change of the grant key or leaving the screen cancels it.
        repo.observeActiveNearby(loc.lat, loc.lng).collect { list ->
            signals = list
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Nearby active alerts", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))

        // This is keyed on blocked, so the store is read again and refiltered only when blocked
        // changes, for example after a block from either card menu.
        val mesh = remember(blocked) {
            Safety.meshWithoutBlocked(
                MeshAlertStore(context).recent(),
                Safety.blockedMeshTags(blocked),
            )
        }
        if (mesh.isNotEmpty()) {
            Text("Heard offline from phones nearby", style = MaterialTheme.typography.titleSmall)
            // At most five mesh alerts are shown, in the order recent() returns them.
            mesh.take(5).forEach { a ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${a.emergencyType}: ${a.senderName.ifBlank { "Someone" }}",
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // The menu is skipped for alerts with no sender tag and for alerts
                            // whose tag matches the current user's own tag.
                            if (a.senderTag.isNotEmpty() && a.senderTag != Safety.meshTag(myUid)) {
                                // The lambda is remembered without keys, but it reads the
                                // delegated blocked state when it is called. Each block is
                                // therefore appended to the current set, not to the value captured
                                // at first composition.
                                val onBlocked = remember { { uid: String -> blocked = blocked + uid } }
                                MeshAlertSafetyMenu(
                                    alert = a,
                                    onBlocked = onBlocked,
                                )
                            }
                        }
                        if (a.notes.isNotBlank()) {
                            Text(a.notes, style = MaterialTheme.typography.bodySmall)
                        }
                        // The geo URI carries the coordinates both as the map position and as the
                        // search query. It is built only when both values are present.
                        if (a.lat != null && a.lng != null) {
                            TextButton(onClick = {
                                // Without a maps app the tap does nothing.
                                runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("geo:${a.lat},${a.lng}?q=${a.lat},${a.lng}"))
                                    )
                                }
                            }) {
                                Text("Open in Google Maps")
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // This filtering runs on every recomposition, so a signal whose sender was just blocked
        // drops out of the list immediately.
        val shown = Safety.withoutBlocked(signals, blocked)

        // loading is checked first, so the spinner hides the list until the first emission or
        // until a failed permission or location step clears it.
        when {
            loading -> CircularProgressIndicator()
            shown.isEmpty() -> Text("No active alerts nearby right now.")
            else -> {
                LazyColumn {
                    // Keying by id keeps each card's composition state tied to its signal when the
                    // list reorders or shrinks.
                    items(shown, key = { it.id }) { s ->
                        SignalSummaryCard(
                            signal = s,
                            onOpen = OpenSignalDetailAction(navController, s),
                            onBlocked = { blocked = blocked + it },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}

/**
 * Renders one live signal as a card with its type, status chips, notes and response counts.
 * Safety-menu blocks are passed up through onBlocked, and the button calls onOpen.
 */
@Composable
internal fun SignalSummaryCard(
    signal: DistressSignal,
    onOpen: () -> Unit,
    onBlocked: (String) -> Unit,
) {
    // When no user is signed in, the uid is null and isMine is false, so every card then shows the
    // safety menu.
    val isMine = signal.userId == FirebaseAuth.getInstance().currentUser?.uid
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        signal.emergencyType,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color(0xFFD32F2F),
                    )
                    if (isMine) {
                        Spacer(Modifier.width(8.dp))
                        // These chips have empty click handlers and act as labels only.
                        AssistChip(
                            onClick = { },
                            label = { Text(stringResource(R.string.alert_yours)) },
                        )
                    }
                    if (signal.isMinor) {
                        Spacer(Modifier.width(8.dp))
                        AssistChip(
                            onClick = { },
                            label = { Text(stringResource(R.string.alert_minor)) },
                        )
                    }
                    if (signal.hasOfflineMedicalId) {
                        Spacer(Modifier.width(8.dp))
                        AssistChip(
                            onClick = { },
                            label = { Text(stringResource(R.string.offline_sos_on)) },
                        )
                    }
                }
                // The user's own alerts get no safety menu, so they cannot block themselves.
                if (!isMine) {
                    AlertSafetyMenu(signal = signal, onBlocked = onBlocked)
                }
            }
            if (signal.notes.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(signal.notes)
            }
            Spacer(Modifier.height(6.dp))
            // The counts come straight from the signal fields and are shown as they are, including
            // zero.
            Text(
                "${signal.respondersCount} responding · ${signal.arrivedCount} arrived",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Both labels trigger the same onOpen action; only the wording differs for the user's
            // own alert.
            Button(onClick = onOpen) { Text(if (isMine) "View" else "Open") }
        }
    }
}
