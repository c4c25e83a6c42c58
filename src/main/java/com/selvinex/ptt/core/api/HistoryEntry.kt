package com.selvinex.ptt.core.api

/** A locally persisted message (chat or voice) for a conversation/channel. */
data class HistoryEntry(
    val id: Long,
    val channelId: Int,
    val kind: Kind,
    val senderId: Int,
    val senderName: String,
    val targetId: Int,
    val text: String,          // chat body or voice transcript
    val durationMs: Long,
    val timestampMs: Long,
    val outgoing: Boolean,
    /** JSON-encoded AttachmentMeta, or null. */
    val attachmentJson: String? = null,
    /** Local path of the attachment, or null. */
    val attachmentPath: String? = null,
    val burstKey: String? = null, // key used to fill in the transcript later
) {
    /**
     * Decided by the sender's input, not by which of text, durationMs or attachmentJson is filled.
     */
    enum class Kind { CHAT, VOICE }

    /**
     * Parsed again on every read, not cached; null when attachmentJson is null. It is not a
     * constructor property, so equals and copy ignore it.
     */
    val attachment: AttachmentMeta?
        get() = attachmentJson?.let { AttachmentMeta.fromJson(it) }
}
