package com.zalvivel.app.mesh

import com.zalvivel.app.data.Safety
import org.json.JSONObject

/**
 * The alert payload relayed over the offline mesh.
 *
 * Text fields are truncated to keep it small. The wire format is a version-prefixed UTF-8 JSON blob.
 */
data class MeshAlert(
    val id: String,
    val senderName: String,
    val emergencyType: String,
    val notes: String,
    val lat: Double?,
    val lng: Double?,
    val sentAtMillis: Long,
    val hasOfflineMedicalId: Boolean,
    /**
     * Relay hop count.
     * Stored inside the JSON payload; [MeshAlert.decode] reads it back.
     */
    val hops: Int = 0,
    /** Optional opaque sender tag; on decode it is kept only if it matches [Safety.MESH_TAG_PATTERN]. */
    val senderTag: String = "",
) {
    fun encode(): ByteArray {
        val obj = JSONObject()
            .put("v", 1)
            .put("id", id)
            .put("name", senderName.take(100))
            .put("type", emergencyType.take(50))
            .put("notes", notes.take(300))
            .put("at", sentAtMillis)
            .put("med", hasOfflineMedicalId)
            .put("hops", hops)
        // Coordinates are written only as a pair; decode reads each independently.
        if (lat != null && lng != null) {
            obj.put("lat", lat).put("lng", lng)
        }
        if (senderTag.isNotEmpty()) {
            obj.put("tag", senderTag)
        }
        // The prefix lets decode reject foreign payloads before JSON parsing. toByteArray encodes
        // as UTF-8.
        return (PREFIX + obj.toString()).toByteArray()
    }

    companion object {
        private const val PREFIX = "SOSB1:"

        /**
         * Any parse failure, such as bad JSON, a missing "id" or "at", or a non-numeric
         * coordinate, yields null instead of throwing.
         */
        fun decode(bytes: ByteArray): MeshAlert? {
            return try {
                val text = bytes.toString(Charsets.UTF_8)
                if (!text.startsWith(PREFIX)) null else {
                    val obj = JSONObject(text.removePrefix(PREFIX))
                    // An id that is blank or longer than 100 chars rejects the whole alert through the
                    // early return.
                    MeshAlert(
                        id = obj.getString("id").takeIf { id ->
                            id.isNotBlank() && id.length <= 100
                        } ?: return null,
                        senderName = obj.optString("name").take(100),
                        emergencyType = obj.optString("type", "Other").take(50),
                        notes = obj.optString("notes").take(300),
                        lat = if (obj.has("lat")) obj.getDouble("lat") else null,
                        lng = if (obj.has("lng")) obj.getDouble("lng") else null,
                        sentAtMillis = obj.getLong("at"),
                        hasOfflineMedicalId = obj.optBoolean("med", false),
                        hops = obj.optInt("hops", 0),
                        senderTag = obj.optString("tag").takeIf { Safety.MESH_TAG_PATTERN.matches(it) }.orEmpty(),
                    )
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
