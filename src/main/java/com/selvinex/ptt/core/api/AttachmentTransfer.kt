package com.selvinex.ptt.core.api

import kotlinx.coroutines.flow.SharedFlow

/**
 * File transfer & attachment management (callers depend on this interface).
 */
interface AttachmentTransfer {
    /**
     * A SharedFlow, so collectors get only events emitted after they subscribe, plus whatever
     * replay the implementation configures.
     */
    val events: SharedFlow<TransferEvent>

    /**
     * Sends a message with an attachment read from a local file path.
     *
     * Progress is reported through [events].
     */
    fun sendAttachment(targetId: Int, meta: AttachmentMeta, text: String, sourcePath: String?)

    /** Processes an incoming file-transfer packet. */
    fun onFilePacket(packet: PttPacket)

    /** Triggers download of a received attachment. */
    fun requestDownload(message: ChatMessage)

    fun shutdown()
}
