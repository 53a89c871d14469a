/*
 * Collects a name, birth year and birth month as text, checks them when the button is tapped, and
 * writes a UserProfile through UserRepository before navigating to the consent route for the given
 * uid. The field values, the saving flag and the error message live in remembered state, so they
 * survive recomposition but start over if the composable leaves composition and comes back.
 * Checking is synchronous in the click handler, and only the repository write runs in a coroutine.
 * The button is disabled from the start of a save until that save fails.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvivel.app.data.UserProfile
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.util.Age
import kotlinx.coroutines.launch

/**
 * First-time profile: name and birth year and month. The birth date decides the account type
 * (MINOR under 18, ADULT from 18); under 13 is refused. On save the app goes to the consent gate,
 * clearing the back stack.
 */
@Composable
fun ProfileSetupScreen(navController: NavHostController, uid: String) {
    // The write is launched in this scope, so it is tied to this composable's time in composition
    // rather than to the click itself.
    val scope = rememberCoroutineScope()
    val repository = remember { UserRepository() }
    var name by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    var month by remember { mutableStateOf("") }
    // Controls both the button's enabled state and its label. It goes true before the write starts
    // and goes back to false only when the write throws.
    var saving by remember { mutableStateOf(false) }
    // Null means no message is shown. Each tap clears it first, so an old message never stays up
    // beside a new attempt.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Set up your profile",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Your name is shown when you send an alert. Your birth year and month set your account type; you must be at least 13.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = year,
            onValueChange = { year = it },
            label = { Text("Birth year (e.g. 1990)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = month,
            onValueChange = { month = it },
            label = { Text("Birth month (1-12)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )

        // The spacer sits inside let, so when there is no error there is no extra gap above the
        // button.
        error?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = {
                val birthYear = year.trim().toIntOrNull()?.takeIf { it >= 1900 }
                val birthMonth = month.trim().toIntOrNull()?.takeIf { it in 1..12 }
                error = null
                when {
                    // Checks run in order and stop at the first failure, so a blank name together
                    // with a bad year reports only the name. Year text " 1990 " trims to 1990 and
                    // passes. "1899", "19x0" and an empty field all become null and reach the next
                    // branch, and so do months 0 and 13.
                    name.isBlank() -> error = "Please enter your name."
                    birthYear == null || birthMonth == null ->
                        error = "Enter your birth year (like 1990) and month (1-12)."
                    else -> when (val accountType = Age.accountTypeFor(birthYear, birthMonth)) {
                        // A null account type from Age ends the tap here, so no profile is
                        // written.
                        null -> error = "You must be at least 13 to use SOS Beacon."
                        else -> {
                            saving = true
                            scope.launch {
                                try {
                                    // The trimmed name is stored, so "  Ana " is saved as "Ana".
                                    // Birth year and month are the ints parsed and checked above,
                                    // not the raw text.
                                    repository.createProfile(
                                        UserProfile(
                                            uid = uid,
                                            displayName = name.trim(),
                                            accountType = accountType,
                                            birthYear = birthYear,
                                            birthMonth = birthMonth,
                                        ),
                                    )
                                    // popUpTo(0) clears the back stack, so Back cannot return here.
                                    navController.navigate("consent/$uid") { popUpTo(0) }
                                } catch (e: Exception) {
                                    // The exception's message is inserted as it is, so an
                                    // exception with no message shows the text "null".
                                    error = "Couldn't save: ${e.message}"
                                    // Reset only on failure, so a second tap cannot save twice.
                                    saving = false
                                }
                            }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) {
            // The sign-in flow test finds this button and the field labels by their exact text, so
            // changing these strings means changing that test too.
            Text(if (saving) "Saving…" else "Continue")
        }
    }
}
