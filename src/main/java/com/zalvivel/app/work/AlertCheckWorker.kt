package com.zalvivel.app.work

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.data.DistressSignal
import com.zalvivel.app.data.Safety
import com.zalvivel.app.data.SafetyRepository
import com.zalvivel.app.data.UserRepository
import com.zalvivel.app.location.LocationHelper
import com.zalvivel.app.notify.Notifier
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Fetches active distress signals and raises a local notification for ones
 * relevant to the current user:
 *  - any signal from the user's family (always)
 *  - any other active signal within [ALERT_RADIUS_KM] of the user's last/current
 *    location.
 *
 * Anything created since the last cycle still alerts.
 */
class AlertCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return Result.success()
            val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            // Upgrade the profile to adult if due before it is used.
            val userRepo = UserRepository()
            val profile = userRepo.getProfile(uid) ?: return Result.success()
            userRepo.upgradeToAdultIfDue(profile)

            // Refresh this device's location for accurate "nearby" matching.
            val loc = LocationHelper(applicationContext)
            // Waits at most 20 seconds, then uses the last known fix, then the position stored in
            // the profile.
            val fresh = withTimeoutOrNull(20_000) {
                runCatching { loc.getCurrentLocation(false) }.getOrNull()
            } ?: runCatching { loc.lastKnown() }.getOrNull()
            if (fresh != null) {
                runCatching { userRepo.updateLastLocation(uid, fresh.lat, fresh.lng) }
            }
            val myLat = fresh?.lat ?: profile.lastLat
            val myLng = fresh?.lng ?: profile.lastLng

            val active = DistressRepository().recentActive()
            // If the refresh fails, nobody is filtered out.
            val blocked = runCatching { SafetyRepository(applicationContext).refreshBlocked() }
                .getOrDefault(emptySet())
            val lastSeen = prefs.getLong(KEY_LAST_SEEN, -1L)
            // When no signal has a timestamp, including when the list is empty, the cursor stays
            // where it is (0 on a first run): the device clock may be ahead of the server's.
            val maxCreatedThisRun = active.mapNotNull { it.createdAt?.time }.maxOrNull()
                ?: 0L

            // On the first run the cursor is only initialised and nothing is notified, so signals
            // that already existed never alert.
            if (lastSeen >= 0) {
                for (s in Safety.withoutBlocked(active, blocked)) {
                    if (s.userId == uid) continue // never self-notify for own signal
                    // A signal without a timestamp counts as 0, which never exceeds a cursor of 0
                    // or more, so it never alerts.
                    val created = s.createdAt?.time ?: 0L
                    // Strictly newer only, so a signal exactly at the cursor is not repeated.
                    if (created <= lastSeen) continue
                    notifyIfRelevant(s, profile.familyId, myLat, myLng)
                }
            }
            // Advance the cursor on first run and after processing.
            prefs.edit().putLong(KEY_LAST_SEEN, maxOf(maxCreatedThisRun, lastSeen)).apply()

            // Track participation changes on my own signals.
            notifyOwnProgress(active.filter { it.userId == uid }, prefs)
            Result.success()
        } catch (e: SecurityException) {
            // Treated as final so WorkManager does not retry.
            Result.success()
        } catch (e: Exception) {
            // The cursor is written only after the loop, so on retry the same signals are checked
            // again.
            Result.retry()
        }
    }

    private fun notifyIfRelevant(
        s: DistressSignal,
        myFamilyId: String?,
        myLat: Double?,
        myLng: Double?,
    ) {
        val who = s.displayName.ifBlank { "Someone" }
        // Signal from the user's family -> always alert.
        if (myFamilyId != null && s.familyId == myFamilyId) {
            Notifier.showSignalAlert(
                applicationContext, s.id,
                "Family SOS: $who needs help",
                (s.emergencyType + ". " + s.notes).trim(),
            )
            return
        }
        // Otherwise alert only if nearby and we know both positions.
        if (myLat != null && myLng != null) {
            val km = DistressRepository.haversineKm(myLat, myLng, s.latitude, s.longitude)
            // Inclusive, so a signal exactly 8.0 km away alerts.
            if (km <= ALERT_RADIUS_KM) {
                Notifier.showSignalAlert(
                    applicationContext, s.id,
                    "SOS nearby (%.1f km): %s".format(Locale.US, km, s.emergencyType),
                    (who + " needs help. " + s.notes).trim(),
                )
            }
        }
    }

    /**
     * Tells the sender when someone starts responding to / confirms arrival at
     * their own signal. Compares current counts to what we last saw and alerts
     * on increases.
     */
    private fun notifyOwnProgress(mine: List<DistressSignal>, prefs: SharedPreferences) {
        val stored = JSONObject(prefs.getString(KEY_OWN, "{}") ?: "{}")
        val now = JSONObject()
        for (s in mine) {
            val prev = stored.optJSONObject(s.id)
            // A signal seen for the first time compares against 0, so any existing responder
            // alerts.
            val prevResponders = prev?.optInt("r", 0) ?: 0
            val prevArrived = prev?.optInt("a", 0) ?: 0
            when {
                // Arrival wins; even if both counts rose, only one notification is shown.
                s.arrivedCount > prevArrived -> Notifier.showSignalAlert(
                    applicationContext, s.id, "Help has arrived",
                    "${s.arrivedCount} person(s) say they've reached you."
                )
                s.respondersCount > prevResponders -> Notifier.showSignalAlert(
                    applicationContext, s.id, "Someone is coming to help",
                    "${s.respondersCount} person(s) responded to your SOS."
                )
            }
            now.put(
                s.id,
                JSONObject().put("r", s.respondersCount).put("a", s.arrivedCount)
            )
        }
        // Only signals in this run are kept, so counts for signals no longer active are dropped.
        prefs.edit().putString(KEY_OWN, now.toString()).apply()
    }

    companion object {
        private const val PREFS = "alert_check"
        private const val KEY_LAST_SEEN = "last_seen_created_at"
        private const val KEY_OWN = "own_counts"
        private const val UNIQUE_PERIODIC = "alert_check_periodic"
        private const val UNIQUE_NOW = "alert_check_now"
        private const val ALERT_RADIUS_KM = 8.0

        private val connected = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueuePeriodic(context: Context) {
            val req = PeriodicWorkRequestBuilder<AlertCheckWorker>(15, TimeUnit.MINUTES)
                .setConstraints(connected)
                .build()
            // KEEP leaves an existing schedule untouched. 15 minutes is the minimum periodic
            // interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        fun runNow(context: Context) {
            val req = OneTimeWorkRequestBuilder<AlertCheckWorker>()
                .setConstraints(connected)
                .build()
            // REPLACE cancels a pending or running one-off check.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_NOW, ExistingWorkPolicy.REPLACE, req)
        }

        fun cancel(context: Context) {
            // Only the periodic work is cancelled, and a queued one-off check still runs.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PERIODIC)
        }
    }
}
