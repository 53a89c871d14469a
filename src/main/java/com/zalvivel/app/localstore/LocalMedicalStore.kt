/*
 * Keeps one display name and medical profile in encrypted shared preferences, with the three list
 * fields stored as JSON array strings and the other fields as plain strings. save writes every
 * key, load rebuilds the pair from them, and clear removes them all.
 */
package com.zalvivel.app.localstore

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zalvivel.app.data.MedicalInfo
import org.json.JSONArray

/**
 * Encrypted-at-rest local copy of the medical profile.
 */
class LocalMedicalStore(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Preference names are encrypted with AES256_SIV and values with AES256_GCM, both under
     * masterKey.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "medical_id_secure_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun save(displayName: String, info: MedicalInfo) {
        // All seven keys go into one edit, and apply returns at once while the write finishes in
        // the background.
        prefs.edit()
            .putString(KEY_NAME, displayName)
            .putString(KEY_CONDITIONS, JSONArray(info.conditions).toString())
            .putString(KEY_ALLERGIES, JSONArray(info.allergies).toString())
            .putString(KEY_DISABILITIES, JSONArray(info.disabilities).toString())
            .putString(KEY_CONTACT_NAME, info.emergencyContactName)
            .putString(KEY_CONTACT_PHONE, info.emergencyContactPhone)
            .putString(KEY_NOTES, info.notes)
            .apply()
    }

    fun load(): Pair<String, MedicalInfo>? {
        // A missing name counts as no saved profile, so the other keys are not read.
        val name = prefs.getString(KEY_NAME, null) ?: return null
        return name to MedicalInfo(
            conditions = loadArray(KEY_CONDITIONS),
            allergies = loadArray(KEY_ALLERGIES),
            disabilities = loadArray(KEY_DISABILITIES),
            emergencyContactName = prefs.getString(KEY_CONTACT_NAME, "").orEmpty(),
            emergencyContactPhone = prefs.getString(KEY_CONTACT_PHONE, "").orEmpty(),
            notes = prefs.getString(KEY_NOTES, "").orEmpty(),
        )
    }

    private fun loadArray(key: String): List<String> {
        // A missing key falls back to "[]", so an absent list loads as an empty list.
        val raw = prefs.getString(key, "[]") ?: "[]"
        val arr = JSONArray(raw)
        // For example, "[\"asthma\",\"diabetes\"]" gives a two-element list in stored order.
        return List(arr.length()) { arr.getString(it) }
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_CONDITIONS = "conditions"
        private const val KEY_ALLERGIES = "allergies"
        private const val KEY_DISABILITIES = "disabilities"
        private const val KEY_CONTACT_NAME = "contact_name"
        private const val KEY_CONTACT_PHONE = "contact_phone"
        private const val KEY_NOTES = "notes"
    }
}
