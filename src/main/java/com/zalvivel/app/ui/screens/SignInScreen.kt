/*
 * Builds the sign-in screen: an intro, one button that starts Google sign-in in a coroutine, and
 * red notices for missing setup or a failed attempt. The working and errorMessage states are set
 * when the button is pressed and updated when the coroutine finishes. The button disables itself
 * while a request runs. On success the returned id goes to onSignedIn.
 */
package com.zalvivel.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.navigation.NavHostController
import com.zalvivel.app.auth.GoogleSignIn
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(navController: NavHostController, onSignedIn: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set before the coroutine starts and cleared after it finishes, so the button can't start a
    // second sign-in while one is still running.
    var working by remember { mutableStateOf(false) }
    // Null means no error is shown; each new attempt clears the previous message.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start) {
        Text("Welcome to SOS Beacon", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "Sign in with your Google account. It's free, keeps the network to " +
                "real people, and we only use your name to show who needs help.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                working = true
                errorMessage = null
                scope.launch {
                    // The cancellation catch must come before the general Exception catch, or
                    // backing out would show an error message.
                    try {
                        val uid = GoogleSignIn.signIn(context as Activity)
                        // Only reached when signIn returns without throwing; an exception thrown
                        // by onSignedIn is also caught below and shown as an error.
                        onSignedIn(uid)
                    } catch (e: GetCredentialCancellationException) {
                        // User backed out — stay on the screen.
                    } catch (e: Exception) {
                        errorMessage = "Couldn't sign in: ${e.message}"
                    }
                    // Runs after success, cancellation and error alike, because every exception is
                    // caught above.
                    working = false
                }
            },
            enabled = !working,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (working) "Signing in…" else "Continue with Google") }

        // Only a warning; the button stays enabled either way.
        if (!GoogleSignIn.isConfigured(context)) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Google sign-in isn't switched on for this copy of the app yet.",
                color = Color(0xFFD32F2F),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Appears below everything else, and only after a failed attempt.
        errorMessage?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFD32F2F))
        }
    }
}
