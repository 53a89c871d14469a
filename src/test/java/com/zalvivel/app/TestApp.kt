package com.zalvivel.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.security.keystore.standin.AndroidKeyStoreStandIn
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.billingclient.api.PlayStoreStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.auth.GoogleSignIn
import com.zalvivel.app.data.UserProfile
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.mesh.MeshService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** What tests that run the app share: a clean in-process backend and the phone's stand-in services. */
object TestApp {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    /** Empties the backend, signs out, and gives the phone its keystore, location and Google account service. */
    fun reset() {
        listOf("name", "email", "admin", "cancel").forEach { System.clearProperty("standin.google.$it") }
        FirebaseFirestore.getInstance().clearPersistence()
        FirebaseFirestore.getInstance().securityRules = null
        FirebaseAuth.getInstance().signOut()
        PlayStoreStandIn.reset()
        MeshService.stop(context)
        AndroidKeyStoreStandIn.install()
        // Robolectric's framework credential service never answers; without it Credential Manager
        // asks the manifest's provider, the stand-in Google account.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Robolectric starts no content providers, so the manifest's WorkManager start never runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /** Puts this phone at [lat], [lng] (a fresh GPS fix). */
    fun locate(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** Signs [email] in through the app's own GoogleSignIn with a finished profile; returns the uid. */
    fun member(name: String, email: String, accountType: String = "ADULT", birthYear: Int = 1990): String {
        System.setProperty("standin.google.name", name)
        System.setProperty("standin.google.email", email)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return runBlocking {
            val uid = GoogleSignIn.signIn(activity)
            if (UserRepository().getProfile(uid) == null) {
                UserRepository().createProfile(UserProfile(uid, name, accountType, birthYear, 1))
            }
            UserRepository().acceptConsent(uid, 2)
            uid
        }
    }
}

/** Base of the tests that run the app: a clean backend before each test, the app closed after. */
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The running app, if a test started one. */
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun resetApp() = TestApp.reset()

    @After
    fun closeApp() {
        scenario?.close()
    }

    /** Starts the app as the launcher would, closing the one before. */
    protected fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }
}

/** Checks that no node shows [text]. */
fun ComposeTestRule.assertNoText(text: String, substring: Boolean = false) =
    assertTrue(onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty())

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
