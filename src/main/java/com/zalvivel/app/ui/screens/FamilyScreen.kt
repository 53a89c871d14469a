/*
 * Shows the signed-in user's family group and lets them create one or join one with an invite
 * code. A single refresh loads the profile, then the family named by the profile's familyId, then
 * that family's member profiles, each step needing the one before. With no family loaded the
 * screen shows the create and join forms; once one is loaded it lists the members, plus the invite
 * code when this screen has just created the family. Messages from both actions share one status
 * line near the bottom.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.AccountType
import com.zalvivel.app.data.Family
import com.zalvivel.app.data.FamilyRepository
import com.zalvivel.app.data.UserProfile
import com.zalvivel.app.data.UserRepository
import kotlinx.coroutines.launch

@Composable
fun FamilyScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val familyRepo = remember { FamilyRepository() }
    val userRepo = remember { UserRepository() }
    // Read on every recomposition rather than remembered, so it always reflects the current auth
    // user.
    val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()

    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var family by remember { mutableStateOf<Family?>(null) }
    var members by remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    var familyName by remember { mutableStateOf("") }
    var joinCode by remember { mutableStateOf("") }
    var joinStatus by remember { mutableStateOf<String?>(null) }
    var newInviteCode by remember { mutableStateOf<String?>(null) }

    // If there is no profile or it has no familyId, this returns early and leaves family and
    // members as they were, without clearing them.
    suspend fun refresh() {
        profile = userRepo.getProfile(uid)
        val familyId = profile?.familyId ?: return
        family = familyRepo.getFamily(familyId)
        // When getFamily returns null, members becomes an empty list rather than keeping the old
        // one.
        members = family?.let { familyRepo.getMemberProfiles(it) }.orEmpty()
    }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("Family", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        if (family == null) {
            Text("Create a family group to link parents and kids' accounts.")
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = familyName,
                onValueChange = { familyName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Family name") },
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    scope.launch {
                        // A blank name becomes "My Family". A failed create leaves the state
                        // unchanged and says why.
                        val created = runCatching { familyRepo.createFamily(uid, familyName.ifBlank { "My Family" }) }
                            .onFailure { joinStatus = "Couldn't create the family: ${it.message}" }.getOrNull()
                        // The pair's first value is the new Family and its second is the invite
                        // code. Setting family here switches the screen to the member view at
                        // once, and refresh then fills in the members.
                        if (created != null) {
                            family = created.first
                            newInviteCode = created.second
                            refresh()
                        }
                    }
                },
            ) { Text("Create family") }

            Spacer(Modifier.height(24.dp))
            Text("\u2014 or join with a code \u2014", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // Typed text is uppercased before it is stored, so joinFamily always gets the
            // uppercased code.
            OutlinedTextField(
                value = joinCode,
                onValueChange = { joinCode = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Invite code") },
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    scope.launch {
                        // A false result from joinFamily becomes an IllegalStateException through
                        // check. A missing code and a thrown error therefore both end in
                        // onFailure, for example "Couldn't join: no family has that invite code."
                        val result = runCatching { check(familyRepo.joinFamily(uid, joinCode)) { "no family has that invite code." } }
                        result.fold(
                            onSuccess = {
                                joinStatus = "Joined family."
                                refresh()
                            },
                            onFailure = { joinStatus = "Couldn't join: ${it.message}" },
                        )
                    }
                },
            ) { Text("Join family") }
        } else {
            Text(family?.name.toString(), style = MaterialTheme.typography.titleMedium)
            // Only a successful create sets newInviteCode. After a join, or when the screen is
            // opened with a family already set, no code card appears.
            newInviteCode?.let { code ->
                Spacer(Modifier.height(12.dp))
                Card {
                    Column(Modifier.padding(12.dp)) {
                        Text("Invite code (share with your child's device, shown only once):")
                        Text(code, style = MaterialTheme.typography.headlineSmall)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            LazyColumn {
                // Each row shows the display name and the lowercased role, and adds " - you" when
                // the member's uid matches the signed-in uid. The role comes from
                // AccountType.valueOf, which throws if accountType matches no constant.
                items(members) { m ->
                    val isSelf = m.uid == uid
                    Text(
                        "${m.displayName} (${m.role.name.lowercase()})${if (isSelf) " - you" else ""}",
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                }
            }
        }

        // This sits outside the family branch, so a status set before the screen switches views,
        // such as "Joined family.", stays visible under the member list.
        joinStatus?.let {
            Spacer(Modifier.height(8.dp))
            Text(it)
        }

        Spacer(Modifier.height(8.dp))
        // Leaves the screen by popping the back stack, and the remembered state goes with it.
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}

/** A member's role, stored in the profile as its account type. */
private val UserProfile.role: AccountType get() = AccountType.valueOf(accountType)
