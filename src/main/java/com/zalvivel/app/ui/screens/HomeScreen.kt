package com.zalvivel.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.zalvivel.app.data.AdminLink
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.DistressSignal
import com.zalvivel.app.data.Safety
import com.zalvivel.app.data.SafetyRepository
import com.zalvivel.app.location.LocationHelper
import com.zalvivel.app.mesh.MeshAlertStore
import com.zalvivel.app.mesh.MeshService
import com.zalvivel.app.tips.SupportOption
import com.zalvivel.app.work.AlertCheckWorker

/** The Cash App page tips would go to; a sample placeholder until a real account is set. */
private const val CASH_APP_LINK = "https://cash.app/\$SampleUser"

/**
 * The hub: the SOS button, every other screen, the live feed of alerts near the user, alerts
 * heard offline, the offline-alerts switch, support, admin, sign out and account deletion.
 */
@Composable
fun HomeScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { DistressRepository() }
    val safety = remember { SafetyRepository(context) }
    val blocked = remember { mutableStateOf(safety.blocked()) }
    val signals = remember { mutableStateOf<List<DistressSignal>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    var isAdmin by remember { mutableStateOf(false) }

    val meshOn by remember { MeshService.isOn(context) }.collectAsState()
    val meshWanted = remember { mutableStateOf(false) }
    val meshPermissions = rememberMultiplePermissionsState(MeshService.PERMISSIONS) { granted ->
        // The switch asked for the permissions; start once they are all given.
        if (meshWanted.value && granted.values.all { it }) MeshService.start(context)
        meshWanted.value = false
    }
    val onMeshChange = remember { MeshPermissionResult(context, meshPermissions, meshWanted) }

    val confirmSignOut = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // The consent screen promises the location is saved about every 15 minutes.
        AlertCheckWorker.enqueuePeriodic(context)
        isAdmin = AdminLink.hasAdminClaim()
        blocked.value = safety.refreshBlocked()
    }
    LaunchedEffect(Unit) {
        val helper = LocationHelper(context)
        val here = runCatching { helper.getCurrentLocation() ?: helper.lastKnown() }.getOrNull()
        if (here == null) {
            loading.value = false
            return@LaunchedEffect
        }
        repo.observeActiveNearby(here.lat, here.lng).collect(SignalsCollector(signals, loading))
    }

    val shown = Safety.withoutBlocked(signals.value, blocked.value)
    val heard = remember(blocked.value) {
        Safety.meshWithoutBlocked(MeshAlertStore(context).recent(), Safety.blockedMeshTags(blocked.value))
    }
    val itemContent = SignalItemContent(shown, navController, blocked)
    val onBlockedHeard = remember { BlockedIdAdder(blocked) }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        item {
            Text("SOS Beacon", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { navController.navigate("send") },
                modifier = Modifier.size(160.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                content = sendSosLabel,
            )
            Spacer(Modifier.height(16.dp))
            Button({ navController.navigate("nearby") }, Modifier.fillMaxWidth(), content = viewNearbyAlertsLabel)
            OutlinedButton({ navController.navigate("medical") }, Modifier.fillMaxWidth(), content = medicalInfoLabel)
            OutlinedButton({ navController.navigate("contacts") }, Modifier.fillMaxWidth(), content = emergencyTextsLabel)
            OutlinedButton({ navController.navigate("family") }, Modifier.fillMaxWidth(), content = familyLabel)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Offline nearby alerts (Bluetooth / Wi-Fi)", Modifier.weight(1f))
                Switch(checked = meshOn, onCheckedChange = onMeshChange)
            }
            Spacer(Modifier.height(12.dp))
            Text("Active alerts near you", style = MaterialTheme.typography.titleMedium)
            when {
                loading.value -> CircularProgressIndicator()
                shown.isEmpty() -> Text("No active alerts nearby right now.", color = Color.Gray)
            }
        }
        items(shown.size, key = { SignalIdSelector(shown[it]) }) { itemContent.invoke(this, it) }
        item {
            if (heard.isNotEmpty()) {
                Text("Heard offline from phones nearby", style = MaterialTheme.typography.titleSmall)
                heard.forEach { a ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("${a.emergencyType}: ${a.senderName.ifBlank { "Someone" }}", Modifier.weight(1f))
                                if (a.senderTag.isNotEmpty()) MeshAlertSafetyMenu(a, onBlocked = onBlockedHeard)
                            }
                            if (a.notes.isNotBlank()) Text(a.notes, style = MaterialTheme.typography.bodySmall)
                            if (a.lat != null && a.lng != null) {
                                TextButton(onClick = OpenMapAction(this, context, a)) { Text("Open in maps") }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (SupportOption.forBuild(CASH_APP_LINK) == SupportOption.TIP_JAR) {
                TipJarCard(onLeaveTip = { navController.navigate("tips") })
            } else {
                OutlinedButton(
                    onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CASH_APP_LINK))) } },
                    content = cashAppSupportLabel,
                )
            }
            if (isAdmin) TextButton(onClick = { navController.navigate("admin") }) { Text("Admin") }
            TextButton(onClick = { navController.navigate("blocked") }, content = blockedPeopleLabel)
            TextButton(onClick = { confirmSignOut.value = true }, content = signOutLabel)
            TextButton(onClick = { confirmDelete.value = true }) {
                Text("Delete account", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            if (deleteError.value.isNotEmpty()) {
                Text(deleteError.value, color = Color(0xFFD32F2F), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (confirmSignOut.value) {
        val dismiss = remember { ConfirmSignOutDismiss(confirmSignOut) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Sign out?") },
            confirmButton = {
                TextButton(onClick = remember { SignOutAction(scope, confirmSignOut, context, navController) }) {
                    Text("Sign out")
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        )
    }
    if (confirmDelete.value) {
        val dismiss = remember { ConfirmDeleteDismiss(confirmDelete) }
        val label = remember { DeleteButtonLabel(deleting) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Delete your account?") },
            text = { Text("Your profile, your alerts and everything stored on this phone are deleted. This can't be undone.") },
            confirmButton = {
                TextButton(
                    onClick = remember { DeleteAccountAction(scope, deleting, context, navController, confirmDelete, deleteError) },
                    enabled = !deleting.value,
                ) { label(this) }
            },
            dismissButton = { TextButton(onClick = dismiss, enabled = !deleting.value) { Text("Cancel") } },
        )
    }
}
