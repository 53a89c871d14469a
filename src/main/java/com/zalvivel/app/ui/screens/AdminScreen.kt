/*
 * Shows a fixed screen that points admins to an external web console rather than offering tools in
 * the app. It stacks a heading, the console host, sign-in instructions, a button that opens that
 * host over https in whichever app handles a view intent, and an OK button that pops the
 * navigation back stack. One private host constant feeds both the shown text and the launched
 * address, so changing it updates both.
 */
package com.zalvivel.app.ui.screens

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
fun AdminScreen(navController: NavHostController) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.Start) {
        Text("Admin", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text("Admin tools have moved to a secure web page:")
        Spacer(Modifier.height(4.dp))
        Text(
            ADMIN_CONSOLE_HOST,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Sign in there with Google, the code from your authenticator app and your " +
                "fingerprint or screen lock. Frozen accounts, appeals and alerts are all " +
                "handled there.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = {
            runCatching {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://$ADMIN_CONSOLE_HOST"),
                    ),
                )
            }
        }) { Text("Open the admin console") }
        Spacer(Modifier.height(8.dp))
        // Returns to the previous destination; if there is nothing to pop, popBackStack returns
        // false and this screen stays shown.
        TextButton(onClick = { navController.popBackStack() }) { Text("OK") }
    }
}

/** The admin console's host, shown on screen and opened by the button. */
private const val ADMIN_CONSOLE_HOST = "admin-console.example"
