/*
 * Runs AlertCheckWorker in the state the test builds and follows its notifications back into
 * MainActivity. The first check comes before any alert, so the second check sees the alerts from
 * Sam, Zed and Fay as new. The titles show that only the nearby alert and the family alert raised
 * notifications. Each notification's content intent is then opened once into a fresh activity and
 * once into a running one.
 */
package com.zalvivel.app.work

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalvivel.app.MainActivity
import com.zalvivel.app.TestApp
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.FamilyRepository
import com.zalvivel.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlertCheckJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.locate(40.0, -74.0)
    }

    /** One background check, run as WorkManager runs it. */
    private fun check() = assertEquals(
        ListenableWorker.Result.success(),
        runBlocking { TestListenableWorkerBuilder<AlertCheckWorker>(TestApp.context).build().doWork() },
    )

    /**
     * Every signal sits at longitude -74.0, so only latitude sets its distance from the phone at
     * 40.0.
     */
    private fun sos(type: String, lat: Double, name: String) =
        runBlocking { DistressRepository().sendDistress(type, "", lat, -74.0, name, false) }

    @Test
    fun newFamilyAndNearbyAlertsNotifyAndTheTapOpensTheAlert() {
        val me = TestApp.member("Me", "me@example.com")
        check()
        val fay = TestApp.member("Fay", "fay@example.com")
        val code = runBlocking { FamilyRepository().createFamily(fay, "Us").second }
        // Fay at 45.0 is hundreds of kilometres away, so only the family rule can notify about her
        // alert.
        sos("Medical", 45.0, "Fay")
        TestApp.member("Sam", "sam@example.com")
        // 0.01 degrees of latitude is about 1.1 km, inside the nearby range; Zed at 40.45 is about
        // 50 km off and raises nothing.
        sos("Fire", 40.01, "Sam")
        TestApp.member("Zed", "zed@example.com")
        sos("Flood", 40.45, "Zed")
        TestApp.member("Me", "me@example.com")
        // Me joins Fay's family only after the alerts were sent, yet the next check still treats
        // Fay's alert as a family one.
        runBlocking { FamilyRepository().joinFamily(me, code) }
        check()

        val shade = shadowOf(TestApp.context.getSystemService(NotificationManager::class.java))
        val posted = shade.allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("SOS nearby (1.1 km): Fire", "Family SOS: Fay needs help"), posted.keys)
        // savedIntent is the Intent wrapped by the notification's PendingIntent, which is what the
        // app receives on a tap.
        val tap = { title: String -> shadowOf(posted.getValue(title).contentIntent).savedIntent }

        // Tapped with the app closed: the app starts on that alert.
        ActivityScenario.launch<MainActivity>(tap("SOS nearby (1.1 km): Fire")).use { scenario ->
            rule.waitForText("I'm Responding")
            rule.onNodeWithText("Fire").assertExists()
            // Tapped while the app runs: the running activity gets it and opens the family alert.
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap("Family SOS: Fay needs help"))
            }
            rule.waitForText("Medical")
        }
    }
}
