/*
 * Keeps up to 20 recent alerts as a JSON array of encoded strings in private shared preferences.
 * recent() skips entries that fail to decode and entries older than MeshRelay.MAX_AGE_MS, and
 * returns the rest newest first; add() rebuilds the list from recent() with the new alert in
 * front.
 */
package com.zalvivel.app.mesh

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Small rolling store of recent mesh alerts (newest first). */
class MeshAlertStore(context: Context) {
    private val prefs = context.getSharedPreferences("mesh_alerts", Context.MODE_PRIVATE)

    fun recent(nowMillis: Long = System.currentTimeMillis()): List<MeshAlert> {
        val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        return (0 until arr.length())
            .mapNotNull { MeshAlert.decode(arr.getString(it).toByteArray()) }
            .filter { nowMillis - it.sentAtMillis <= MeshRelay.MAX_AGE_MS }
            .sortedByDescending { it.sentAtMillis }
    }

    @Synchronized
    fun add(alert: MeshAlert) {
        // An alert with a repeated id replaces its stored copy, and because recent() filters by
        // age, expired entries are pruned on every add.
        val updated = (listOf(alert) + recent().filterNot { it.id == alert.id })
            .take(MAX)
        val arr = JSONArray()
        updated.forEach { arr.put(String(it.encode())) }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "alerts"
        private const val MAX = 20
    }
}
