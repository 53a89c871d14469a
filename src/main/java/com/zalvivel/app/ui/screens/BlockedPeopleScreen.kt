/*
 * Shows the user's blocked list, first from the repository's cached set and then from a refreshed
 * set fetched once when the screen enters composition. Unblocking runs in the screen's coroutine
 * scope, calls the repository, and drops the id from local state only after that call returns,
 * while a thrown exception becomes an error line. Each row pairs an id with a stored name or a
 * fallback label, sorted case-insensitively by that label.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvivel.app.data.SafetyRepository
import kotlinx.coroutines.launch

/**
 * Lists the people this user has blocked and lets them be unblocked.
 */
@Composable
fun BlockedPeopleScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository instance across recompositions instead of building a new one
    // on every redraw.
    val repository = remember { SafetyRepository(context) }
    // Seeding from blocked() lets cached rows render before the refresh finishes; the list state
    // changes only by reassignment, which triggers recomposition.
    var blockedIds by remember { mutableStateOf<List<String>>(repository.blocked().toList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Refresh the blocked list from the repository on entry.
    LaunchedEffect(Unit) {
        // The whole list is replaced rather than merged, so ids unblocked elsewhere disappear here
        // too.
        blockedIds = repository.refreshBlocked().toList()
        loading = false
    }

    // Each tap starts its own coroutine, so several unblocks can be in flight at once.
    fun unblock(uid: String) {
        scope.launch {
            try {
                repository.unblock(uid)
                // Removal happens only after unblock returns without throwing, so a failed call
                // leaves the row visible next to the error text.
                blockedIds = blockedIds - uid
            } catch (e: Exception) {
                error = "Couldn't unblock: ${e.message}"
            }
        }
    }

    // People without a known name (e.g. blocked on another phone) get a
    // generic label, with a working Unblock button all the same.
    val rows = blockedIds
        .map { uid -> uid to (repository.nameOf(uid) ?: "Someone (blocked on another phone)") }
        .sortedBy { it.second.lowercase() }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Blocked people", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "You don't see alerts or notifications from people you've blocked. " +
                "Their alerts still reach everyone else, so they can still get help.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(12.dp))
        error?.let {
            Text(it, color = Color(0xFFD32F2F), style = MaterialTheme.typography.bodySmall)
        }
        when {
            // The spinner shows only while there is nothing to list; with three cached ids and
            // loading still true, the three rows appear during the refresh.
            rows.isEmpty() && loading -> CircularProgressIndicator()
            rows.isEmpty() -> Text("You haven't blocked anyone.")
            else -> LazyColumn(modifier = Modifier.weight(1f)) {
                // Keying by uid keeps each row's identity stable when another row is removed.
                items(rows, key = { it.first }) { (uid, name) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight lets the name take the free width, pushing the button to the
                        // row's end.
                        Text(name, modifier = Modifier.weight(1f))
                        OutlinedButton(onClick = { unblock(uid) }) { Text("Unblock") }
                    }
                    HorizontalDivider()
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // popBackStack returns to whatever destination opened this screen.
        TextButton(onClick = { navController.popBackStack() }) { Text("Back to settings") }
    }
}
