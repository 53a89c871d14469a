/*
 * Shows a scrollable form where the signed-in user edits medical details, and keeps those details
 * in a LocalMedicalStore built from the current context. When the screen first appears, one effect
 * loads the display name from UserRepository and pre-fills the fields from the store. Save turns
 * the comma-separated fields into lists and writes them, with the display name, through a
 * coroutine. The remembered state values are shared by the load effect, the text fields, the save
 * coroutine and the settings button, and the last one to write a value wins.
 */
package com.zalvivel.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.MedicalIdActivity
import com.zalvivel.app.data.MedicalInfo
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.localstore.LocalMedicalStore
import kotlinx.coroutines.launch

@Composable
fun MedicalProfileScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both objects are remembered so that recomposition does not rebuild them; the store needs the
    // context, so it must be created after LocalContext is read.
    val repo = remember { UserRepository() }
    val store = remember { LocalMedicalStore(context) }
    // Falls back to an empty string when no user is signed in, so the effect below still runs,
    // with an empty key.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    var displayName by remember { mutableStateOf("") }
    var conditions by remember { mutableStateOf("") }
    var allergies by remember { mutableStateOf("") }
    var disabilities by remember { mutableStateOf("") }
    var contactName by remember { mutableStateOf("") }
    var contactPhone by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // Keyed on uid, so the effect runs on first composition and again only if uid changes. Each
    // run overwrites whatever the user has typed with the loaded values.
    LaunchedEffect(uid) {
        val p = repo.getProfile(uid)
        // No field on this screen edits displayName. It stays empty when the profile is null, and
        // save writes it as it stands.
        if (p != null) displayName = p.displayName
        // Pre-fill from what's already stored on this device; nothing changes if nothing was saved before.
        store.load()?.second?.let { m ->
            conditions = m.conditions.joinToString(", ")
            allergies = m.allergies.joinToString(", ")
            disabilities = m.disabilities.joinToString(", ")
            contactName = m.emergencyContactName
            contactPhone = m.emergencyContactPhone
            notes = m.notes
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Text("Medical info", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Stored only on this device, encrypted — never uploaded anywhere, never seen by us. " +
                "When you send an SOS you can let responders know your phone has a Medical ID they " +
                "can view from your lock screen once they arrive; the info itself never leaves this phone.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))

        // Each field writes its state on every keystroke, and that state is what the save
        // coroutine reads when it runs.
        OutlinedTextField(conditions, { conditions = it }, label = { Text("Medical conditions (comma-separated)") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(allergies, { allergies = it }, label = { Text("Allergies (comma-separated)") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(disabilities, { disabilities = it }, label = { Text("Disabilities (comma-separated)") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(contactName, { contactName = it }, label = { Text("Your emergency contact's name") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(contactPhone, { contactPhone = it }, label = { Text("Your emergency contact's phone") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(notes, { notes = it }, label = { Text("Other important notes") }, modifier = Modifier.fillMaxWidth())

        // A single line reports both the save result and the settings failure, so a newer message
        // replaces the older one.
        status?.let { Spacer(Modifier.height(8.dp)); Text(it) }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                saving = true
                scope.launch {
                    // Each list field is split, trimmed and stripped of blanks: " peanuts, ,
                    // penicillin " gives ["peanuts", "penicillin"], and an empty field gives an
                    // empty list because the single "" piece is filtered out. The other fields are
                    // stored as typed, without trimming.
                    val medical = MedicalInfo(
                        conditions = conditions.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        allergies = allergies.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        disabilities = disabilities.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        emergencyContactName = contactName,
                        emergencyContactPhone = contactPhone,
                        notes = notes,
                    )
                    // Any exception from the store is turned into a status message instead of
                    // ending the coroutine. When the exception has no message, the text reads
                    // "Couldn't save: null".
                    try {
                        store.save(displayName, medical)
                        status = "Saved to this device only. Updated your offline Medical ID."
                    } catch (e: Exception) {
                        status = "Couldn't save: " + e.message
                    }
                    // Reached after either branch, so the button is enabled again whether the save
                    // worked or failed.
                    saving = false
                }
            },
            enabled = !saving,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (saving) "Saving…" else "Save") }

        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                // Opens the Medical ID stored on this device.
                context.startActivity(Intent(context, MedicalIdActivity::class.java))
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("View Medical ID now") }

        Spacer(Modifier.height(8.dp))
        Text(
            "Responders can't unlock your phone. Android's own Emergency information is shown from " +
                "the lock screen's Emergency button — add the same details there too.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = {
                // Try the emergency information screen first, then fall back to Settings.
                val intents = listOf(
                    Intent("android.settings.EDIT_EMERGENCY_INFO"),
                    Intent(Settings.ACTION_SETTINGS),
                )
                val opened = intents.any { runCatching { context.startActivity(it) }.isSuccess }
                if (!opened) {
                    // Set only when both startActivity calls threw.
                    status = "Couldn't open Settings on this phone."
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Open Android emergency information settings") }

        Spacer(Modifier.height(8.dp))
        // Pops this destination without saving, so any unsaved edits are lost.
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}
