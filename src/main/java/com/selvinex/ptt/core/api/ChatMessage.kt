package com.selvinex.ptt.core.api

/**
 * A chat message received from the mesh or sent by the local node.
 */
data class ChatMessage(
    val channelId: Int,
    val senderId: Int,
    val senderName: String,
    val targetId: Int,
    val text: String,
    val timestampMs: Long,
    val outgoing: Boolean,          // true = we sent this, false = received
    val attachment: AttachmentMeta? = null,
    val localPath: String? = null,              // Local file path
)
