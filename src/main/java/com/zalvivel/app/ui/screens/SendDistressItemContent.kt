/*
 * Draws the free-text description field, then either a hint to save medical info or a checkbox row
 * bound to mentionMedicalId, then a line about emergency contacts. Both editable values live in
 * MutableState holders passed in by the caller, so edits made here are seen by the caller without
 * any callback. notesChanged and mentionToggled build the write handlers. Content reads both
 * states' values, so it recomposes when either changes.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** List item with the notes field, the Medical ID tip or toggle, and the emergency contact hint. */
internal class SendDistressItemContent(
    private val hasSavedMedicalId: Boolean,
    private val contactCount: Int,
    private val notes: MutableState<String>,
    private val mentionMedicalId: MutableState<Boolean>,
) {
    /**
     * Extension on LazyItemScope so it can be called as the body of a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(12.dp))
        // remember has no keys, so the handler built on first composition is reused for as long as
        // this item stays composed.
        OutlinedTextField(
            value = notes.value,
            onValueChange = remember { notesChanged(notes) },
            label = { Text("Description (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // Which of the two branches shows is fixed by hasSavedMedicalId at construction;
        // mentionMedicalId is only shown and changed when a Medical ID is saved.
        if (!hasSavedMedicalId) {
            Text(
                text = "Tip: save your Medical info (Home → Medical info) so responders can see it on your lock screen.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // toggleable on the whole row lets a tap on the long text flip the value too, and the
            // Checkbox role tells accessibility services what kind of control this is.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = mentionMedicalId.value,
                        onValueChange = remember { mentionToggled(mentionMedicalId) },
                        role = Role.Checkbox,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so the Checkbox takes no clicks of its own; the row's
                // toggleable handles each tap once, and the box only mirrors the state.
                Checkbox(
                    checked = mentionMedicalId.value,
                    onCheckedChange = null,
                )
                Text(
                    text = "Let responders know my phone has a Medical ID they can view from my lock screen once they arrive — nothing is sent to us; the info stays on this phone",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // For example, contactCount 2 gives "Will also text your 2 emergency contact(s).", while 0
        // or any negative count shows the tip instead.
        Text(
            text = if (contactCount > 0) {
                "Will also text your $contactCount emergency contact(s)."
            } else {
                "Tip: add emergency contacts (Home → Emergency texts) to text them too, even with no internet."
            },
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Change handler that keeps the typed notes. */
internal fun notesChanged(notes: MutableState<String>): (String) -> Unit = { notes.value = it }

/** Change handler for the "my phone has a Medical ID" toggle. */
internal fun mentionToggled(mentionMedicalId: MutableState<Boolean>): (Boolean) -> Unit = { mentionMedicalId.value = it }
