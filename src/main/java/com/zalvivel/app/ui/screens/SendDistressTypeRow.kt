/*
 * Draws one radio-style row for each emergency type in items. Tapping a row writes its type into
 * the shared selectedType state, and the row whose type equals that state shows as selected. Only
 * the selected row adds a tinted card with the type's tip, built by sendDistressTip. That card
 * adds dial and SMS buttons when the type has a hotline, and context is used only to start those
 * intents.
 */
package com.zalvivel.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvivel.app.data.EmergencyType

/** Selectable emergency type row; the selected type also shows its tip card. */
class SendDistressTypeRow(
    private val items: List<EmergencyType>,
    private val selectedType: MutableState<EmergencyType?>,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val type = items[index]
        // Uses EmergencyType equality, and a null selection leaves every row unselected.
        val selected = selectedType.value == type
        // Keyed on type, so if this index later holds a different type, a new handler is built
        // that selects the new one.
        val onSelect = remember(type) { selectType(type, selectedType) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    onClick = onSelect,
                    role = Role.RadioButton,
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the row's selectable modifier handles the tap; the button only
            // shows state.
            RadioButton(selected = selected, onClick = null)
            Text(text = type.label, modifier = Modifier.padding(start = 8.dp))
        }
        // This is the same test as selected, but a selected type whose tip is null still shows no
        // card.
        if (type == selectedType.value) {
            type.tip?.let { tip ->
                Spacer(Modifier.height(8.dp))
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))) {
                    sendDistressTip(tip, type, context)
                }
            }
        }
    }
}

/** Click handler that makes [type] the selected one. */
internal fun selectType(type: EmergencyType, selectedType: MutableState<EmergencyType?>): () -> Unit =
    { selectedType.value = type }

/** The type's safety tip, with call and text buttons for its crisis line when it has one. */
@Composable
internal fun sendDistressTip(tip: String, type: EmergencyType, context: Context) {
    // The function is named in lowercase but is still a composable that emits UI, so it must be
    // called from composition.
    Column(Modifier.padding(12.dp)) {
        Text(tip, style = MaterialTheme.typography.bodySmall)
        // Without a hotline, the column ends after the tip text and no button row is drawn.
        val line = type.hotline ?: return@Column
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The call button shows only when the hotline has a call number. runCatching drops any
            // failure to start the dialer, such as no app handling ACTION_DIAL, so the tap does
            // nothing instead of crashing.
            line.call?.let { number ->
                OutlinedButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
                }) { Text("Call $number") }
            }
            // The text button opens an SMS app addressed to this number. If textBody is set, it is
            // passed as the "sms_body" extra to prefill the message. With both numbers present,
            // the two buttons sit 8dp apart.
            line.text?.let { number ->
                OutlinedButton(onClick = {
                    val text = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))
                    line.textBody?.let { text.putExtra("sms_body", it) }
                    runCatching { context.startActivity(text) }
                }) { Text("Text $number") }
            }
        }
    }
}
