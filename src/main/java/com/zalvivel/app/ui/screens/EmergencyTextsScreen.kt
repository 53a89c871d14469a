/*
 * Shows a screen for editing a fixed number of name and phone slots and an on/off flag for texting
 * those contacts on SOS, all kept in EmergencyContactsStore. The slot list is built once from the
 * store. If the store has nothing, the first slot is filled from the medical card's emergency
 * contact, and the list is then padded with blank entries. Edits and the switch live only in
 * Compose state until Save writes both to the store. The test button saves the slots, reads them
 * back and hands them to SosTexter with a fixed test message, then shows the result as a status
 * line.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvivel.app.localstore.EmergencyContact
import com.zalvivel.app.localstore.EmergencyContactsStore
import com.zalvivel.app.localstore.LocalMedicalStore
import com.zalvivel.app.sms.SosTexter

/**
 * Editable list of emergency contacts who get a text from this phone's own number
 * when SOS is sent. Stored locally on this device.
 */
@Composable
fun EmergencyTextsScreen(navController: NavHostController) {
    val ctx = LocalContext.current
    // Remembered so the same store instance is reused across recompositions instead of being
    // rebuilt on every frame.
    val store = remember { EmergencyContactsStore(ctx) }
    // At least five editable slots; pre-fill the IMMEDIATE EMERGENCY CONTACT from the medical card
    // as a first slot if nothing's been saved yet.
    val rows = remember {
        // Built inside remember, so the store and the medical card are read once when the screen
        // enters composition, not again on recomposition.
        mutableStateListOf<EmergencyContact>().apply {
            addAll(store.contacts())
            if (isEmpty()) {
                // runCatching turns any exception from loading the card into null, so a failed or
                // missing card just leaves the slots empty rather than crashing the screen.
                val fromCard = runCatching { LocalMedicalStore(ctx).load()?.second }.getOrNull()
                // A card contact is only copied when its phone is non-blank; a name without a
                // number is not prefilled.
                if (fromCard != null && fromCard.emergencyContactPhone.isNotBlank()) {
                    add(EmergencyContact(fromCard.emergencyContactName, fromCard.emergencyContactPhone))
                }
            }
            // Only pads up to MAX_CONTACTS and never trims, so if the store returns that many or
            // more, no blank slot is added.
            while (size < EmergencyContactsStore.MAX_CONTACTS) add(EmergencyContact("", ""))
        }
    }
    // Toggling only changes this local state; store.textOnSos is updated only when Save is
    // pressed.
    var enabled by remember { mutableStateOf(store.textOnSos) }
    var status by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Emergency texts", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "When you send an SOS, these people get a text from your own number with what's " +
                "happening and a map link to where you are. Works with no internet. Stored only on this phone.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))

        // Auto-text on/off switch.
        Row(
            Modifier.fillMaxWidth().toggleable(enabled, role = Role.Switch) { enabled = it },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Text these contacts when I send an SOS", modifier = Modifier.weight(1f))
            // onCheckedChange is null because the enclosing Row's toggleable handles taps, making
            // the whole row the touch target and avoiding a second click handler.
            Switch(checked = enabled, onCheckedChange = null)
        }
        Spacer(Modifier.height(8.dp))

        // Each edit replaces the item at index i with a copy, and that write to the snapshot list
        // triggers recomposition. c is re-read on every pass, so each keystroke copies the latest
        // value.
        rows.forEachIndexed { i, c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = c.name, onValueChange = { rows[i] = c.copy(name = it) },
                    label = { Text("Name ${i + 1}") }, modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(
                    value = c.phone, onValueChange = { rows[i] = c.copy(phone = it) },
                    label = { Text("Phone ${i + 1}") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "When you send an SOS, your texting app opens with the message and your location already " +
                "filled in for these people. Just tap Send.",
            style = MaterialTheme.typography.bodySmall, color = Color.Gray,
        )
        status?.let { Spacer(Modifier.height(8.dp)); Text(it) }
        Spacer(Modifier.height(12.dp))
        // The count in the message comes from reading the store back after saving, so it reflects
        // what the store kept rather than the number of slots shown.
        Button(onClick = {
            store.save(rows.toList())
            store.textOnSos = enabled
            status = "Saved ${store.contacts().size} contact(s) on this phone."
        }, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        Spacer(Modifier.height(8.dp))
        // Test: open your messaging app with a harmless test text to your saved contacts, so
        // you can confirm the whole path works.
        OutlinedButton(onClick = {
            store.save(rows.toList())
            val contacts = store.contacts()
            status = if (contacts.isEmpty()) "Add at least one phone number first."
            else {
                // Rows are saved before sending, so the test uses the current edits. The switch
                // state is not saved here. The when covers every Outcome, and NoContacts gets the
                // same message as the empty check above.
                when (val out = SosTexter.send(
                    ctx, contacts,
                    "TEST from SOS Beacon: this is only a test of my emergency texts, no need to respond.",
                )) {
                    SosTexter.Outcome.OpenedMessagingApp -> "Opened your messaging app with the test text."
                    SosTexter.Outcome.NoContacts -> "Add at least one phone number first."
                    is SosTexter.Outcome.Failed -> "Couldn't send the test: ${out.reason}"
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Send a test text to my contacts") }
        Spacer(Modifier.height(8.dp))
        // Leaving through Back does not save, so unsaved edits and switch changes are lost.
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}
