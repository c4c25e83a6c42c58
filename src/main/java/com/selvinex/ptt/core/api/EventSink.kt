package com.selvinex.ptt.core.api

/**
 * Receives chat messages and finished voice bursts from the engine.
 */
interface EventSink {
    /** A chat message was sent or received. */
    fun onChat(message: ChatMessage)

    /** A talker's voice turn ended. */
    fun onVoiceBurst(
        senderId: Int,
        senderName: String,
        durationMs: Long,
        outgoing: Boolean,
        timestampMs: Long,
        burstKey: String,
    )
}
