/*
 * Shows a flag button that lets the user report or block the sender of one alert, plus the dialogs
 * that carry out each action. Each menu item first resolves the alert to a network DistressSignal
 * in a coroutine and checks it with Safety.canReportOrBlock against the signed-in Firebase uid. A
 * signal that passes is stored as the shared target and opens either ReportAlertDialog or the
 * block confirmation. Otherwise an info dialog explains why. The two thin wrappers differ only in
 * how they resolve: a network alert returns itself, while a mesh alert searches recently posted
 * signals through DistressRepository.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.DistressSignal
import com.zalvivel.app.data.ReportReason
import com.zalvivel.app.data.ReportResult
import com.zalvivel.app.data.Safety
import com.zalvivel.app.data.SafetyRepository
import com.zalvivel.app.mesh.MeshAlert
import kotlinx.coroutines.launch

/**
 * Core safety menu for one alert card, given a label for the sender and a way
 * to find the alert's network signal. Shared by Home feed cards and mesh alerts
 * so both get the same Report/Block behavior.
 */
@Composable
fun AlertSafetyMenu(
    senderName: String,
    /** Resolve this alert to its network signal, or null if none can be found. */
    resolve: suspend () -> DistressSignal?,
    onBlocked: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one repository instance is kept across recompositions instead of being rebuilt
    // on each one.
    val safety = remember { SafetyRepository(context) }

    var open by remember { mutableStateOf(false) }
    // Holds the resolved signal that both the report and block dialogs read; it stays set after a
    // dialog closes and is replaced on the next pick.
    var target by remember { mutableStateOf<DistressSignal?>(null) }
    var showReport by remember { mutableStateOf(false) }
    var showBlock by remember { mutableStateOf(false) }
    // A non-null value is what shows the explanatory info dialog at the end of this function.
    var info by remember { mutableStateOf<String?>(null) }
    // Built from the caller's sender label before any resolution, so the menu text can differ from
    // the resolved displayName used in the block dialog title.
    val blockedName = Safety.nameFor(senderName)

    /** Resolves the network signal and, if it may be reported or blocked, runs [then]. */
    fun pick(then: () -> Unit) {
        // The coroutine belongs to this composable's scope, so leaving composition cancels an
        // unfinished lookup.
        scope.launch {
            val sig = resolve()
            val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
            // A null signal and a signal refused by canReportOrBlock take the same branch, so the
            // user sees the same message in both cases.
            if (sig != null && Safety.canReportOrBlock(sig.userId, myUid)) {
                // Set before then() runs, so when the show flag flips the dialogs below already
                // see a non-null target.
                target = sig
                then()
            } else {
                info = "This alert can't be checked on the SOS Beacon network right now (no internet, or it was only sent offline from phone to phone). Try again when you're online."
            }
        }
    }

    Box {
        IconButton(
            onClick = { open = true },
            modifier = Modifier.semantics { contentDescription = "Report or block" }
        ) {
            Icon(Icons.Filled.Flag, contentDescription = null)
        }

        // Each item closes the menu before calling pick, so the menu is gone while resolution is
        // still running.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("Report inappropriate content") },
                onClick = {
                    open = false
                    pick { showReport = true }
                }
            )
            DropdownMenuItem(
                text = { Text("Block $blockedName") },
                onClick = {
                    open = false
                    pick { showBlock = true }
                }
            )
        }
    }

    // Copied to a local val so the null check below can smart-cast the delegated state property.
    val sig = target
    if (showReport && sig != null) {
        ReportAlertDialog(signal = sig, onClose = { showReport = false })
    }

    if (showBlock && sig != null) {
        // Remembered inside the conditional, so working and error are dropped when the dialog
        // leaves composition and start fresh the next time it opens.
        var working by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { if (!working) showBlock = false },
            title = { Text(Safety.blockQuestion(sig.displayName)) },
            text = {
                Column {
                    Text(
                        "Their alerts still reach everyone else, so they can still get help. You can unblock them from Home > Blocked people.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    error?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFD32F2F)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !working,
                    onClick = {
                        scope.launch {
                            // Setting working disables both buttons until the call returns, which
                            // prevents a second block launch from repeated taps.
                            working = true
                            error = null
                            // runCatching turns any exception from block into a failure value, so
                            // the dialog can show it instead of the coroutine crashing.
                            val saved = runCatching { safety.block(sig.userId, sig.displayName) }
                            working = false
                            if (saved.isSuccess) {
                                showBlock = false
                                // The dialog is hidden before the caller is told; onBlocked
                                // receives the signal's userId, not a display name.
                                onBlocked(sig.userId)
                            } else {
                                // The exception's own message is shown when it has one; a null
                                // message falls back to the generic network text.
                                error = saved.exceptionOrNull()?.message ?: "Couldn't reach the network. Try again."
                            }
                        }
                    }
                ) { Text("Block") }
            },
            dismissButton = {
                TextButton(
                    enabled = !working,
                    onClick = { showBlock = false }
                ) { Text("Cancel") }
            }
        )
    }

    // Independent of the report and block flags; OK and outside dismissal both clear info to hide
    // it.
    info?.let { message ->
        AlertDialog(
            onDismissRequest = { info = null },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { info = null }) { Text("OK") } }
        )
    }
}

/**
 * Report & block menu for a network alert.
 */
@Composable
fun AlertSafetyMenu(signal: DistressSignal, onBlocked: (String) -> Unit) {
    // resolve always yields the given signal, so here pick can only refuse it through
    // canReportOrBlock.
    AlertSafetyMenu(senderName = signal.displayName, resolve = { signal }, onBlocked = onBlocked)
}

/**
 * Report & block menu for a mesh (nearby-radio) alert. Its network copy is
 * looked up among signals posted from an hour before it was sent.
 */
@Composable
fun MeshAlertSafetyMenu(alert: MeshAlert, onBlocked: (String) -> Unit) {
    // Remembered so recompositions reuse the same repository for later lookups.
    val repo = remember { DistressRepository() }

    AlertSafetyMenu(
        senderName = alert.senderName,
        resolve = {
            // Any failure is treated as "no network copy to resolve against".
            runCatching {
                // The margin is one hour. For example, `sentAtMillis` 7_200_000 searches signals
                // posted since 3_600_000. Any exception from the lookup becomes null and shows the
                // info dialog.
                Safety.networkCopyOf(alert, repo.postedSince(alert.sentAtMillis - Safety.MESH_LOOKUP_MARGIN_MS))
            }.getOrNull()
        },
        onBlocked = onBlocked
    )
}

/** Report an alert: picks a reason, optional note, then sends it. */
@Composable
fun ReportAlertDialog(signal: DistressSignal, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A separate repository instance from the menu's, remembered for the life of this dialog.
    val safety = remember { SafetyRepository(context) }

    // Stays null until a row is picked, which keeps the send button disabled.
    var reason by remember { mutableStateOf<ReportReason?>(null) }
    var note by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value switches this composable from the form to the result dialog below.
    var done by remember { mutableStateOf<String?>(null) }

    // Local copy so the else branch can pass a non-null String to Text.
    val label = done
    if (label == null) {
        AlertDialog(
            onDismissRequest = { if (!saving) onClose() },
            title = { Text("Report alert") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    Text("What's wrong with it?", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Column(modifier = Modifier.selectableGroup()) {
                        // One radio row per enum entry, in declaration order, with each row
                        // showing the entry's label.
                        ReportReason.entries.forEach { option ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = reason == option,
                                        onClick = { reason = option },
                                        role = Role.RadioButton
                                    )
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(selected = reason == option, onClick = null)
                                Spacer(Modifier.width(8.dp))
                                Text(option.label)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = { Text("Optional note") },
                        supportingText = { Text("${note.length}") },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 4,
                        minLines = 2
                    )
                    error?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFD32F2F)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = reason != null && !saving,
                    onClick = {
                        val picked = reason ?: return@TextButton
                        saving = true
                        error = null
                        scope.launch {
                            val sent = runCatching { safety.report(signal, picked, note) }
                            saving = false
                            sent.onSuccess {
                                // Only AlreadyReported gets its own message; every other result
                                // shows Safety.REPORT_THANKS.
                                done = if (it == ReportResult.AlreadyReported) "You've already reported this alert." else Safety.REPORT_THANKS
                            }.onFailure { error = it.message ?: "Couldn't send. Try again." }
                        }
                    }
                ) { Text(if (saving) "Sending…" else "Send report") }
            },
            dismissButton = {
                TextButton(
                    enabled = !saving,
                    onClick = onClose
                ) { Text("Cancel") }
            }
        )
    } else {
        // Both dismissal and OK call onClose; closing the dialog is left to the caller, which here
        // clears showReport.
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text("Report sent") },
            text = { Text(label) },
            confirmButton = { TextButton(onClick = onClose) { Text("OK") } }
        )
    }
}
