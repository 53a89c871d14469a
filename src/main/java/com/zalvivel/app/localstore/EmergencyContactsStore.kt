/*
 * Persists up to five emergency contacts and a flag for texting them on SOS in
 * EncryptedSharedPreferences, which encrypts both keys and values under an AES-256-GCM master key.
 * Contacts are held as one JSON array of name and phone objects; save filters and trims them, and
 * contacts parses that array back.
 */
package com.zalvivel.app.localstore

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted local storage for the user's emergency contacts and the
 * "text them on SOS" preference.
 */
class EmergencyContactsStore(context: Context) {

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "emergency_contacts_store",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun contacts(): List<EmergencyContact> {
        val array = JSONArray(prefs.getString(KEY_CONTACTS, "[]") ?: "[]")
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            // optString turns a missing name or phone into an empty string.
            EmergencyContact(obj.optString("name"), obj.optString("phone"))
        }
    }

    fun save(contacts: List<EmergencyContact>) {
        val array = JSONArray()
        // Blank phones are dropped before the limit applies, so seven inputs with two blank phones
        // keep the other five; both fields are trimmed only after this check.
        contacts.filter { it.phone.isNotBlank() }.take(MAX_CONTACTS).forEach { c ->
            array.put(JSONObject().put("name", c.name.trim()).put("phone", c.phone.trim()))
        }
        prefs.edit().putString(KEY_CONTACTS, array.toString()).apply()
    }

    fun clear() { prefs.edit().clear().apply() }

    var textOnSos: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_ENABLED, value).apply() }

    companion object {
        const val MAX_CONTACTS = 5
        private const val KEY_CONTACTS = "contacts"
        private const val KEY_ENABLED = "text_on_sos"
    }
}
