/*
 * Shows the medical info saved on this device in its own activity, which can appear over the lock
 * screen and wake the display. MedicalIdScreen reads the store once, then shows the name, any
 * non-empty lists, the emergency contact, notes and a 911 button pinned to the bottom. Both call
 * buttons use ACTION_DIAL, which opens the dialer with the number filled in but does not place the
 * call. Back calls onClose, which the activity maps to finish().
 */
package com.zalvivel.app

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvivel.app.localstore.LocalMedicalStore

/**
 * Full-screen medical ID, which can be shown over the lock screen.
 */
class MedicalIdActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = AndroidColor.TRANSPARENT,
                darkScrim = AndroidColor.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = AndroidColor.TRANSPARENT,
                darkScrim = AndroidColor.TRANSPARENT,
            ),
        )
        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1), so older devices
        // skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        setContent { MedicalIdScreen(onClose = { finish() }) }
    }
}

/**
 * Medical ID screen showing the medical info saved on this device.
 *
 * Only ever reads from LocalMedicalStore (on-device) — there is no code path
 * here that touches the network. Includes an emergency-contact dial button
 * and a manual 911 button.
 */
@Composable
fun MedicalIdScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store instance and one loaded result across recompositions. load() runs
    // only when the screen enters composition, so changes saved elsewhere appear only after it is
    // shown again.
    val store = remember { LocalMedicalStore(context) }
    val loaded = remember { store.load() }

    MaterialTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFFFF8F8))
                .safeDrawingPadding(),
            color = Color(0xFFFFF8F8),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
            ) {
                Text(
                    "MEDICAL ID",
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color(0xFFD32F2F),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Shown without unlocking the phone",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )

                Spacer(Modifier.height(20.dp))

                // A null result from load() means nothing has been saved, and only this notice
                // appears above the 911 button.
                if (loaded == null) {
                    Text("No medical info has been saved on this device yet.")
                } else {
                    // load() returns a two-part value that is split into the display name and the
                    // medical record.
                    val (displayName, med) = loaded
                    Text(displayName, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(16.dp))

                    InfoBlock("Conditions", med.conditions)
                    InfoBlock("Allergies", med.allergies)
                    InfoBlock("Disabilities / accessibility needs", med.disabilities)

                    // The section appears when either field is filled, but the dial button needs a
                    // phone number. For example, a name with no phone shows the header and the
                    // name followed by two spaces, with no button.
                    if (med.emergencyContactName.isNotBlank() || med.emergencyContactPhone.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Text("Emergency contact", fontWeight = FontWeight.Bold)
                        Text("${med.emergencyContactName}  ${med.emergencyContactPhone}")
                        if (med.emergencyContactPhone.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = {
                                    context.startActivity(
                                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${med.emergencyContactPhone}"))
                                    )
                                },
                            ) {
                                Text("Call Emergency Contact")
                            }
                        }
                    }

                    if (med.notes.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Text("Notes", fontWeight = FontWeight.Bold)
                        Text(med.notes)
                    }
                }

                // In a full-height Column, a weighted spacer takes up the leftover height, which
                // keeps the 911 and Back buttons at the bottom.
                Spacer(Modifier.weight(1f))

                Button(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:911")))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                ) {
                    Text("CALL 911")
                }

                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text("Back")
                }
            }
        }
    }
}

@Composable
private fun InfoBlock(label: String, items: List<String>) {
    // An empty list shows nothing at all, label included, so unused categories take no space.
    if (items.isEmpty()) return
    Column(Modifier.padding(bottom = 10.dp)) {
        Text(label, fontWeight = FontWeight.Bold)
        // Items are joined with a comma and a space, so ["asthma", "diabetes"] shows as "asthma,
        // diabetes".
        Text(items.joinToString(", "))
    }
}
