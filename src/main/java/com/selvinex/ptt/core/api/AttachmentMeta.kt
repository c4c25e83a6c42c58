package com.selvinex.ptt.core.api

import org.json.JSONObject

/**
 * Metadata for file attachments, location, and contacts.
 *
 * Carried as attachment JSON inside a [ChatPayload].
 */
data class AttachmentMeta(
    val kind: String,                 // "image" | "video" | "document" | "location" | "contact"
    val fileId: String,               // File identifier
    val name: String = "",            // Filename
    val mime: String = "",            // MIME type
    val sizeBytes: Long = 0L,         // Original file size
    val url: String? = null,
    val thumbB64: String? = null,     // Base64 thumbnail
    // Location payload (kind=location)
    val lat: Double? = null,
    val lon: Double? = null,
    // Contact payload (kind=contact)
    val contactName: String? = null,
    val contactPhone: String? = null,
) {
    companion object {
        /**
         * Known values for kind. fromJson accepts any string, so unknown kinds pass through.
         */
        const val KIND_IMAGE = "image"
        const val KIND_VIDEO = "video"
        const val KIND_DOCUMENT = "document"
        const val KIND_LOCATION = "location"
        const val KIND_CONTACT = "contact"

        /**
         * Deserialize from compact JSON (keys: k, id, n, m, s, u, t, la, lo, cn, cp).
         *
         * @return parsed [AttachmentMeta] or `null` on parse error
         */
        fun fromJson(json: String): AttachmentMeta? =
            try {
                // Missing "k" or "id", malformed JSON, or a bad value under an optional key all
                // throw and end as null.
                val o = JSONObject(json)
                AttachmentMeta(
                    kind          = o.getString("k"),
                    fileId        = o.getString("id"),
                    name          = o.optString("n"),
                    mime          = o.optString("m"),
                    sizeBytes     = o.optLong("s"),
                    url           = if (o.has("u")) o.getString("u") else null,
                    thumbB64      = if (o.has("t")) o.getString("t") else null,
                    lat           = if (o.has("la")) o.getDouble("la") else null,
                    lon           = if (o.has("lo")) o.getDouble("lo") else null,
                    contactName   = if (o.has("cn")) o.getString("cn") else null,
                    contactPhone  = if (o.has("cp")) o.getString("cp") else null,
                )
            } catch (_: Exception) {
                null
            }
    }

    /** Serialize to compact JSON for transmission as attJson in chat payload. */
    fun toJson(): String = JSONObject().apply {
        // Always written, since fromJson fails without these two keys.
        put("k", kind)
        put("id", fileId)
        // Empty name or mime and non-positive size are left out. fromJson reads absent keys back
        // as "" and 0, so a negative size returns as 0.
        if (name.isNotEmpty()) put("n", name)
        if (mime.isNotEmpty()) put("m", mime)
        if (sizeBytes > 0) put("s", sizeBytes)
        url?.let { put("u", it) }
        thumbB64?.let { put("t", it) }
        lat?.let { put("la", it) }
        lon?.let { put("lo", it) }
        contactName?.let { put("cn", it) }
        contactPhone?.let { put("cp", it) }
    }.toString()
}
