package com.selvinex.ptt.core.api

import kotlinx.coroutines.flow.Flow

/** Locally persisted conversation log: channel timeline and 1:1 threads. */
interface MessageHistory {
    /** Messages in a channel, as a live flow. */
    fun observeTimeline(channelId: Int, limit: Int = 200): Flow<List<HistoryEntry>>

    /** 1:1 conversation between the local user and a peer within a channel. */
    fun observeDm(channelId: Int, selfId: Int, peerId: Int, limit: Int = 200): Flow<List<HistoryEntry>>

    /** Record an incoming/outgoing chat message; returns the row id. */
    fun appendChat(message: ChatMessage): Long

    /** Record a voice burst in the sender's channel log; returns the row id. */
    fun appendVoice(
        channelId: Int, senderId: Int, senderName: String, durationMs: Long,
        outgoing: Boolean, timestampMs: Long, burstKey: String,
    ): Long

    /**
     * Matches the voice row recorded by appendVoice under the same burstKey. Returns nothing, so
     * callers cannot tell whether any row matched.
     */
    fun setTranscript(burstKey: String, text: String)
    /**
     * Keyed by fileId rather than by the row id that the append calls return.
     */
    fun setAttachmentPath(fileId: String, localPath: String)
}
