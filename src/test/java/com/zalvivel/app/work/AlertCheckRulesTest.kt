/*
 * Tests the rules of AlertCheckWorker one run at a time. check() runs the worker, returns the
 * titles it posted and clears the shade, so each result lists only what that run raised. Tests
 * switch between members with TestApp.member and send signals at longitude -74.0 around the phone
 * at 40.0, -74.0. Each run's titles are compared with the exact list expected, including none.
 */
package com.zalvivel.app.work

import android.app.Notification
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.TestApp
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.SafetyRepository
import com.zalvivel.app.data.UserRepository
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlertCheckRulesTest {
    private val manager = TestApp.context.getSystemService(NotificationManager::class.java)!!
    private val none = emptyList<String>()

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.locate(40.0, -74.0)
    }

    /** Runs one check as WorkManager would; returns the titles it raised and clears the shade. */
    private fun check(): List<String> {
        val result = runBlocking { TestListenableWorkerBuilder<AlertCheckWorker>(TestApp.context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE)!! }
        // Without clearing, the next check would also return this run's titles.
        manager.cancelAll()
        return titles
    }

    private fun sos(type: String, lat: Double, name: String) =
        runBlocking { DistressRepository().sendDistress(type, "", lat, -74.0, name, false).signalId }

    @Test
    fun firstRunOnlySetsTheCursorAndLaterRunsAlertOnlyOnNewAlerts() {
        TestApp.member("Sam", "sam@example.com")
        // Sent before Mia's first run, so it is never notified: that run only records where to
        // start.
        sos("Fire", 40.01, "Sam")
        // Born in 2000 and stored as MINOR, so the run finds her over 18.
        val me = TestApp.member("Mia", "mia@example.com", accountType = "MINOR", birthYear = 2000)
        assertEquals(none, check())
        // The run also upgrades a minor who has turned 18 and saves this phone's position.
        val profile = runBlocking { UserRepository().getProfile(me) }!!
        assertEquals("ADULT", profile.accountType)
        assertEquals(40.0 to -74.0, profile.lastLat to profile.lastLng)

        TestApp.member("Sam", "sam@example.com")
        sos("Crime", 40.01, "Sam")
        TestApp.member("Mia", "mia@example.com")
        assertEquals(listOf("SOS nearby (1.1 km): Crime"), check())
        // A second run with nothing new raises nothing, so the Crime alert is reported only once.
        assertEquals(none, check())
    }

    @Test
    fun aRunWithNoAlertsLeavesNoCursorAheadOfTheServerClock() {
        TestApp.member("Mia", "mia@example.com")
        assertEquals(none, check())
        TestApp.member("Sam", "sam@example.com")
        val id = sos("Fire", 40.01, "Sam")
        // The server's clock is a minute behind this phone's.
        val stamped = Timestamp(Date(System.currentTimeMillis() - 60_000))
        // Backdating createdAt by a minute places the alert before the phone's clock at the empty
        // run, and the next check must still report it.
        runBlocking { FirebaseFirestore.getInstance().collection("distress_signals").document(id).update("createdAt", stamped).await() }
        TestApp.member("Mia", "mia@example.com")
        assertEquals(listOf("SOS nearby (1.1 km): Fire"), check())
    }

    @Test
    fun othersAlertOnlyWithin8KmAndNeverOwnOrBlocked() {
        TestApp.member("Me", "me@example.com")
        check()
        TestApp.member("Sam", "sam@example.com")
        // 0.071 degrees of latitude is about 7.9 km, inside 8 km; Flood at 40.074 is about 8.2 km
        // away and is left out.
        sos("Fire", 40.071, "Sam")
        sos("Flood", 40.074, "Sam")
        val bo = TestApp.member("Bo", "bo@example.com")
        sos("Crime", 40.0, "Bo")
        TestApp.member("Me", "me@example.com")
        sos("Fall", 40.0, "Me")
        // Bo's Crime and Me's own Fall are both at 0 km, yet neither is notified: Bo is blocked
        // here, and the Fall is Me's own.
        runBlocking { SafetyRepository(TestApp.context).block(bo, "Bo") }
        assertEquals(listOf("SOS nearby (7.9 km): Fire"), check())
    }

    @Test
    fun ownAlertTellsOfNewRespondersThenArrivals() {
        TestApp.member("Me", "me@example.com")
        val mine = sos("Fall", 40.0, "Me")
        // The sender's own alert raises nothing until someone responds.
        assertEquals(none, check())
        val repo = DistressRepository()
        runBlocking { repo.respondTo(mine, "sam", "Sam") }
        assertEquals(listOf("Someone is coming to help"), check())
        // Unchanged counts raise nothing on the next run.
        assertEquals(none, check())
        // Both counts rise: the arrival is what is told.
        runBlocking { repo.respondTo(mine, "bo", "Bo"); repo.markArrived(mine, "sam") }
        assertEquals(listOf("Help has arrived"), check())
    }
}
