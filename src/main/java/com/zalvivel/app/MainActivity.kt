/*
 * Hosts the app's Compose UI and routes an incoming "signalId" intent extra to the signal detail
 * screen. The activity keeps that id in a Compose state that ZalviVelApp observes: onCreate and
 * onNewIntent write it, and the app clears it through onConsumedDeepLink once it has navigated.
 * ZalviVelApp first works out a start destination from the signed-in user and their stored
 * profile, and shows nothing until that is done. It then builds a NavHost over string routes, and
 * sign-in uses the same profile check to decide where to go next.
 */
package com.zalvivel.app

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.tips.SupportOption
import com.zalvivel.app.tips.TipJarBilling
import com.zalvivel.app.ui.screens.AdminScreen
import com.zalvivel.app.ui.screens.BlockedPeopleScreen
import com.zalvivel.app.ui.screens.CURRENT_CONSENT_VERSION
import com.zalvivel.app.ui.screens.ConsentScreen
import com.zalvivel.app.ui.screens.EmergencyTextsScreen
import com.zalvivel.app.ui.screens.FamilyScreen
import com.zalvivel.app.ui.screens.HomeScreen
import com.zalvivel.app.ui.screens.MedicalProfileScreen
import com.zalvivel.app.ui.screens.NearbyDistressScreen
import com.zalvivel.app.ui.screens.ProfileSetupScreen
import com.zalvivel.app.ui.screens.SendDistressScreen
import com.zalvivel.app.ui.screens.SignInScreen
import com.zalvivel.app.ui.screens.SignalDetailScreen
import com.zalvivel.app.ui.screens.TipJarScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Shared between the activity and the composition; a non-null value means a deep link is
     * waiting to be opened.
     */
    private val pendingSignalId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent light-style system bars (dark icons).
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
        // Null when the activity was started without the extra, so a normal launch leaves nothing
        // pending.
        pendingSignalId.value = intent?.getStringExtra("signalId")
        setContent {
            ZalviVelApp(
                pendingSignalId = pendingSignalId,
                onConsumedDeepLink = { pendingSignalId.value = null },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this one rather than the
        // launching intent.
        setIntent(intent)
        // Overwrites any id still pending; a new intent without the extra sets null and drops an
        // unopened link.
        pendingSignalId.value = intent.getStringExtra("signalId")
    }

    override fun onResume() {
        super.onResume()
        // Finish earlier tips that were still pending; only when tips go through the tip jar.
        if (SupportOption.forBuild("https://cash.app/\$SampleUser") == SupportOption.TIP_JAR) {
            // Runs on every resume, not just the first, so earlier tips are retried each time the
            // activity comes back to the foreground.
            TipJarBilling.finishEarlierTips(this)
        }
    }
}

@Composable
fun ZalviVelApp(
    pendingSignalId: State<String?> = remember { mutableStateOf(null) },
    onConsumedDeepLink: () -> Unit = {},
) {
    val navController = rememberNavController()
    val userRepo = remember { UserRepository() }
    val scope = rememberCoroutineScope()

    // Null means the start destination is not resolved yet; the NavHost below is not built while
    // it stays null.
    var start by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so this runs once each time the composable enters composition. No user goes
    // to phone_auth and no profile goes to profile_setup/<uid>. A profile whose consentVersion is
    // below CURRENT_CONSENT_VERSION goes to consent/<uid>; for example, version 1 against a
    // current version of 2. Anything else goes to home.
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            start = "phone_auth"
            return@LaunchedEffect
        }
        val profile = userRepo.getProfile(uid)
        start = when {
            profile == null -> "profile_setup/$uid"
            profile.consentVersion < CURRENT_CONSENT_VERSION -> "consent/$uid"
            else -> "home"
        }
    }

    // Nothing is shown until the start destination has been resolved.
    val startDest = start ?: return

    // Runs again whenever start or the pending id changes. Because of the early return above,
    // start is already resolved here, so the detail screen is pushed on top of the start
    // destination.
    LaunchedEffect(start, pendingSignalId.value) {
        val targetId = pendingSignalId.value
        if (start != null && targetId != null) {
            navController.navigate("signal_detail/$targetId")
            // Clearing the id changes a key and reruns the effect, but with a null id it does
            // nothing. A later intent with the same id still fires, because the value goes from
            // null to that id.
            onConsumedDeepLink()
        }
    }

    MaterialTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .safeDrawingPadding(),
        ) {
            // startDestination is read from the first resolution only; later changes reach the
            // user through navigate calls.
            NavHost(navController = navController, startDestination = startDest) {
                composable("phone_auth") {
                    SignInScreen(navController = navController) { uid ->
                        scope.launch {
                            // A failed profile lookup counts as no profile, which sends the user
                            // to profile setup instead of crashing the coroutine.
                            val profile = runCatching { userRepo.getProfile(uid) }.getOrNull()
                            val next = when {
                                profile == null -> "profile_setup/$uid"
                                profile.consentVersion < CURRENT_CONSENT_VERSION -> "consent/$uid"
                                else -> "home"
                            }
                            // popUpTo(0) clears the whole back stack, so pressing Back cannot
                            // return to sign-in.
                            navController.navigate(next) { popUpTo(0) }
                        }
                    }
                }
                composable("profile_setup/{uid}") { entry ->
                    val uid = entry.arguments?.getString("uid") ?: ""
                    // An empty route argument falls back to the signed-in user's uid, or to an
                    // empty string when nobody is signed in.
                    ProfileSetupScreen(navController, uid.ifEmpty { FirebaseAuth.getInstance().currentUser?.uid ?: "" })
                }
                composable("consent/{uid}") { entry ->
                    val uid = entry.arguments?.getString("uid") ?: ""
                    ConsentScreen(navController, uid.ifEmpty { FirebaseAuth.getInstance().currentUser?.uid ?: "" })
                }
                composable("home") { HomeScreen(navController) }
                composable("send") { SendDistressScreen(navController) }
                composable("nearby") { NearbyDistressScreen(navController) }
                // A missing signalId argument reaches SignalDetailScreen as an empty string, not
                // null.
                composable("signal_detail/{signalId}") { entry ->
                    val id = entry.arguments?.getString("signalId") ?: ""
                    SignalDetailScreen(navController, id)
                }
                composable("medical") { MedicalProfileScreen(navController) }
                composable("family") { FamilyScreen(navController) }
                composable("contacts") { EmergencyTextsScreen(navController) }
                composable("blocked") { BlockedPeopleScreen(navController) }
                composable("tips") { TipJarScreen(navController) }
                composable("admin") { AdminScreen(navController) }
            }
        }
    }
}
