/*
 * Keeps one account's block list, cached display names and reported alert IDs in private
 * SharedPreferences, all tagged with an owner UID. Writing methods except remove first call claim,
 * which wipes every stored key and records the new owner when the UID differs, so a new account
 * starts from empty storage. The blocked and wasReported reads return nothing for a UID other than
 * the stored owner. Lists are stored as JSON arrays and names as a JSON object keyed by UID, and
 * unparseable stored data reads as empty.
 */
package com.zalvivel.app.localstore

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Private local block list that belongs to one UID session. */
class BlockedStore(context: Context) {

    private val prefs = context.getSharedPreferences("blocked_people", Context.MODE_PRIVATE)

    /**
     * An empty UID and any UID other than the stored owner both yield an empty set.
     */
    fun blocked(ownerUid: String): Set<String> =
        if (ownerUid.isEmpty() || owner() != ownerUid) emptySet()
        else uids().toSet()

    fun nameOf(uid: String): String? = names().optString(uid).takeIf { it.isNotBlank() }

    @Synchronized
    fun add(ownerUid: String, uid: String, name: String) {
        claim(ownerUid)
        // Filtering then appending moves an existing UID to the end, so the list holds no
        // duplicates and the latest addition is last.
        val updated = uids().filterNot { it == uid } + uid
        save(updated, names().apply { put(uid, name.take(100)) })
    }

    @Synchronized
    fun remove(ownerUid: String, uid: String) {
        // Unlike the other writers, a mismatched owner makes this a no-op instead of wiping the
        // store.
        if (owner() != ownerUid) return
        val updated = names().apply { remove(uid) }
        save(uids().filterNot { it == uid }, updated)
    }

    @Synchronized
    fun replaceAll(ownerUid: String, list: Collection<String>) {
        claim(ownerUid)
        val clean = list.distinct()
        val currentNames = names()
        // Names are carried over only for UIDs in the new list, so names of dropped UIDs are
        // discarded and unknown UIDs get no entry.
        val onlyKnown = JSONObject().apply {
            clean.forEach { uid ->
                currentNames.optString(uid).takeIf { it.isNotBlank() }?.let { put(uid, it) }
            }
        }
        save(clean, onlyKnown)
    }

    fun wasReported(ownerUid: String, alertId: String): Boolean =
        owner() == ownerUid && reported().contains(alertId)

    @Synchronized
    fun markReported(ownerUid: String, alertId: String) {
        claim(ownerUid)
        // Re-reporting an ID moves it to the end, and takeLast keeps 300 IDs, so a 301st distinct
        // ID pushes out the oldest one.
        val updated = (reported().filterNot { it == alertId } + alertId).takeLast(MAX_REPORTED_REMEMBERED)
        prefs.edit().putString(KEY_REPORTED, JSONArray(updated).toString()).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun claim(ownerUid: String) {
        if (owner() != ownerUid) {
            // commit is synchronous, so the wipe and new owner are written before the caller's
            // later apply-based save.
            prefs.edit()
                .clear()
                .putString(KEY_OWNER, ownerUid)
                .commit()
        }
    }

    private fun owner(): String? = prefs.getString(KEY_OWNER, null)

    private fun uids(): List<String> = strings(prefs.getString(KEY_UIDS, null))

    private fun reported(): List<String> = strings(prefs.getString(KEY_REPORTED, null))

    private fun names(): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_NAMES, null) ?: "{}") }
            .getOrElse { JSONObject() }

    private fun save(uids: List<String>, names: JSONObject) {
        prefs.edit()
            .putString(KEY_UIDS, JSONArray(uids).toString())
            .putString(KEY_NAMES, names.toString())
            .apply()
    }

    private fun strings(json: String?): List<String> =
        runCatching {
            val array = JSONArray(json ?: "[]")
            (0 until array.length()).map { array.getString(it) }
        }.getOrElse { emptyList() }

    companion object {
        private const val KEY_OWNER = "owner"
        private const val KEY_UIDS = "uids"
        private const val KEY_NAMES = "names"
        private const val KEY_REPORTED = "reported"
        private const val MAX_REPORTED_REMEMBERED = 300
    }
}
