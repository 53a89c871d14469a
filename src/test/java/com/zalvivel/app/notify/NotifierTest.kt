/*
 * Calls Notifier.showSignalAlert under Robolectric, then reads what the shadow NotificationManager
 * recorded: the channel and its importance, the title, and the tap intent, which must lead back to
 * MainActivity with the signal id. The second test shows that the POST_NOTIFICATIONS permission is
 * checked before anything is posted.
 */
package com.zalvivel.app.notify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvivel.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotifierTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shadow of this manager lists the posted notifications and keeps the channel that
     * Notifier created.
     */
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun alertTapOpensMainActivityOnTheSignal() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.showSignalAlert(app, "sig-42", "Family SOS: Ana needs help", "Medical.")
        // single() fails the test if none or more than one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(Notifier.CHANNEL_ALERTS, posted.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(posted.channelId).importance)
        assertEquals("Family SOS: Ana needs help", posted.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped in the notification's PendingIntent, which is the one
        // fired on tap.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The id travels as the "signalId" extra, so MainActivity can open that signal.
        assertEquals("sig-42", tap.getStringExtra("signalId"))
    }

    @Test
    fun nothingIsPostedWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.showSignalAlert(app, "sig-42", "Family SOS", "Medical.")
        // With the permission denied, the call returns quietly and nothing is posted.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
