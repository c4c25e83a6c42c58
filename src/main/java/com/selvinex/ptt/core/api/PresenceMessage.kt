package com.selvinex.ptt.core.api

/** Presence control message body: the sender's display name. */
data class PresenceMessage(val displayName: String) {
    /**
     * UTF-8 with no length prefix: the whole body is the name.
     */
    fun encode(): ByteArray = displayName.encodeToByteArray()
    companion object {
        // Malformed bytes become replacement characters instead of throwing.
        fun decode(bytes: ByteArray) = PresenceMessage(bytes.decodeToString())
    }
}
