package com.zalvivel.app.notify

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zalvivel.app.MainActivity
import com.zalvivel.app.R
import java.util.Locale

/**
 * Local notifications for SOS alerts, and the intent that shows a place in a maps app.
 */
object Notifier {
    const val CHANNEL_ALERTS = "sos_alerts"

    /** Creates the alert channel; safe to call on every start. */
    fun ensureChannels(context: Context) {
        val channel = NotificationChannelCompat.Builder(CHANNEL_ALERTS, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName("SOS alerts")
            .setDescription("Family and nearby SOS alerts, and help coming to yours.")
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /**
     * Posts an alert whose tap opens [MainActivity] on the signal's detail, whether or not the app
     * is running. One notification per signal: a newer alert for the same signal replaces it.
     * Skipped when notifications are not permitted.
     */
    fun showSignalAlert(context: Context, signalId: String, title: String, body: String) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val id = signalId.hashCode()
        val open = Intent(context, MainActivity::class.java)
            .putExtra("signalId", signalId)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        val tap = PendingIntent.getActivity(
            context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /** A maps app showing the place with [label] as its pin name. */
    fun mapsIntent(lat: Double, lng: Double, label: String): Intent {
        val at = "%.6f,%.6f".format(Locale.US, lat, lng)
        return Intent(Intent.ACTION_VIEW, Uri.parse("geo:$at?q=$at(${Uri.encode(label)})"))
    }
}
