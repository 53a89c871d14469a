/*
 * Shows the consent terms, records the user's acceptance and then opens the home screen. Three
 * remembered states drive it: agreed is flipped by the checkbox row, and saving is set when
 * Continue is pressed. Together they decide whether the button is enabled. The press launches a
 * coroutine that saves the consent through UserRepository. On success it navigates to home with
 * the back stack cleared; on failure it shows the error and re-enables the button. Bullet lays out
 * each term with a leading bullet mark.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvivel.app.data.UserRepository
import kotlinx.coroutines.launch

/**
 * The consent version recorded for the user when they accept the terms on this screen.
 */
const val CURRENT_CONSENT_VERSION = 2

/**
 * Consent gate: the user must tick the agreement before continuing. On continue the
 * acceptance is saved for [uid] and the app navigates to "home", clearing the back stack.
 */
@Composable
fun ConsentScreen(navController: NavHostController, uid: String) {
    val scope = rememberCoroutineScope()
    // remember keeps one UserRepository for this screen across recompositions instead of building
    // a new one each time the UI redraws.
    val repository = remember { UserRepository() }
    // Starts false, so Continue stays disabled until the user ticks the agreement.
    var agreed by remember { mutableStateOf(false) }
    // Set true when Continue is pressed and set back to false only when the save fails, so a
    // second tap is not accepted while a save is running.
    var saving by remember { mutableStateOf(false) }
    // A null value hides the red error text; otherwise it holds the message from the most recent
    // failed save.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Before you continue",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Please read this — it affects how you should use this app in an emergency.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(modifier = Modifier.height(16.dp))

        // weight(1f) gives the terms all the height left after the heading, error, checkbox and
        // button, so long text scrolls inside this column while the controls stay at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Bullet("This app is NOT a substitute for calling 911 (or your local emergency number). Always call emergency services first — sending an SOS here is in addition to that, never instead of it.")
            Bullet("People who respond to your alert are ordinary members of the public, not verified medical professionals, firefighters, or police. They are volunteering, and their help may be delayed, may not arrive, or may not be qualified to treat your specific emergency.")
            Bullet("Sending an alert shares your name, approximate location, the emergency type you select, and any notes you add with: signed-in users of this app near you, your family group, the emergency contacts you choose to text, and SOS Beacon phones within Bluetooth / Wi-Fi range if offline alerts are on. Your medical info is never sent; at most, responders are told your phone has a lock-screen Medical ID.")
            Bullet("While you're signed in, your last known location is saved to your account about every 15 minutes so your family group can see where you are in an emergency. Only you and your family group can see it.")
            Bullet("Prank or fake alerts are not allowed. They waste people's time and erode the trust that could get someone else help later. Each account can send at most 3 alerts in 24 hours, and accounts that send prank or fake alerts are removed and permanently banned.")
            Bullet("Legal protection for people who respond to help (\"Good Samaritan\" laws) varies by location and situation — this app cannot guarantee that responding, or being responded to, carries no legal risk.")
            Bullet("If you are in immediate danger and cannot safely use this app, prioritize calling or texting 911 (or your local emergency number) over anything here.")

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "By continuing, you agree to these terms and to the privacy policy at consent-policy.example/privacy.html.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The spacer and red text exist only while error is non-null, placed between the scrolling
        // terms and the agreement row.
        error?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Making the whole Row toggleable lets a tap on the label flip agreed too, and
        // Role.Checkbox gives accessibility services the right description.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = agreed,
                    role = Role.Checkbox,
                    onValueChange = { agreed = it },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing null for onCheckedChange leaves the tap to the Row's toggleable, so one tap
            // flips agreed once rather than being handled twice.
            Checkbox(checked = agreed, onCheckedChange = null)
            Text("I understand and agree", style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(8.dp))

        Button(
            onClick = {
                saving = true
                scope.launch {
                    try {
                        // Saves CURRENT_CONSENT_VERSION (2) for uid; navigation below runs only if
                        // this call returns without throwing.
                        repository.acceptConsent(uid, CURRENT_CONSENT_VERSION)
                        navController.navigate("home") {
                            // popUpTo(0) removes every destination from the back stack, so
                            // pressing Back on home does not return to this screen.
                            popUpTo(0)
                        }
                    } catch (e: Exception) {
                        // The message comes straight from the exception; when e.message is null
                        // the text reads "Couldn't save: null".
                        error = "Couldn't save: ${e.message}"
                        // Resetting saving while agreed is still true re-enables the button so the
                        // user can retry.
                        saving = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = agreed && !saving,
        ) {
            // The label follows saving, so the user sees that a save is in progress while the
            // button is disabled.
            Text(if (saving) "Saving…" else "Continue")
        }
    }
}

/**
 * Renders one term: a bold bullet mark beside the text, aligned to the top so the mark sits by the
 * first line when the text wraps, with 10dp below to separate items.
 */
@Composable
private fun Bullet(text: String) {
    Row(
        modifier = Modifier.padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text("•  ", fontWeight = FontWeight.Bold)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
