package com.selvinex.ptt.core.api

import java.nio.ByteBuffer

/**
 * Chat text + optional file attachment, encoded for the CHAT subchannel.
 *
 * Wire Format V1 (legacy — no attachment):
 * ```
 * [targetId: Int(4B)][nLen: UByte(1B)][name: UTF-8(nLen)][text: UTF-8(remaining)]
 * ```
 * Detected by: first byte != 0xC2
 *
 * Wire Format V2 (attachment):
 * ```
 * [marker: 0xC2 (1B)]
 * [targetId: Int(4B)]
 * [nLen: UByte(1B)][name: UTF-8(nLen)]
 * [attLen: UShort(2B)]         — length of attachment JSON
 * [attJson: UTF-8(attLen)]     — AttachmentMeta.toJson(), empty if attLen=0
 * [text: UTF-8(remaining)]     — caption/description
 * ```
 */
data class ChatPayload(
    val targetId: Int,
    val senderName: String,
    val text: String,
    val attachment: AttachmentMeta? = null,
) {
    companion object {
        private const val MARKER_V2 = 0xC2

        /** Decodes a chat payload, transparently handling V1 (legacy) and V2 (attachment) format. */
        fun decode(bytes: ByteArray): ChatPayload? {
            // Minimum accepted payload size
            if (bytes.size < 6) return null

            val bb = ByteBuffer.wrap(bytes)
            // Absolute read, so the position stays at 0 for the marker skip below.
            val first = bb[0].toInt() and 0xFF

            // V2 marker 0xC2?
            if (first != MARKER_V2) return decodeV1(bytes)

            bb.get() // skip marker
            val tid = bb.int
            val nLen = bb.get().toInt() and 0xFF
            // The name and the two attLen bytes must both fit.
            if (bb.remaining() < nLen + 2) return null
            val nameBytes = ByteArray(nLen)
            bb.get(nameBytes)
            val attLen = bb.short.toInt() and 0xFFFF
            if (bb.remaining() < attLen) return null
            var att: AttachmentMeta? = null
            if (attLen > 0) {
                val attBytes = ByteArray(attLen)
                bb.get(attBytes)
                // Bad attachment JSON drops only the attachment. Name and text still decode.
                att = AttachmentMeta.fromJson(attBytes.decodeToString())
            }
            val textBytes = ByteArray(bb.remaining())
            bb.get(textBytes)
            return ChatPayload(tid, nameBytes.decodeToString(), textBytes.decodeToString(), att)
        }

        private fun decodeV1(bytes: ByteArray): ChatPayload? {
            if (bytes.size < 5) return null
            val bb = ByteBuffer.wrap(bytes)
            val tid = bb.int
            val nLen = bb.get().toInt() and 0xFF
            if (bb.remaining() < nLen) return null
            val nameBytes = ByteArray(nLen)
            bb.get(nameBytes)
            val textBytes = ByteArray(bb.remaining())
            bb.get(textBytes)
            return ChatPayload(tid, nameBytes.decodeToString(), textBytes.decodeToString(), null)
        }
    }

    fun encode(): ByteArray {
        val nameBytes = senderName
            .encodeToByteArray()
            .let { if (it.size > 255) it.copyOf(255) else it }
        val attBytes = if (attachment != null) attachment.toJson().encodeToByteArray() else byteArrayOf()
        val textBytes = text.encodeToByteArray()

        // Example: name "Al", no attachment, text "hi" gives 1+4+1+2+2+0+2 = 12 bytes.
        val bb = ByteBuffer.allocate(1 + 4 + 1 + nameBytes.size + 2 + attBytes.size + textBytes.size)
        // Always encodes V2, even with no attachment (attLen 0).
        bb.put(MARKER_V2.toByte())
        bb.putInt(targetId)
        bb.put(nameBytes.size.toByte())
        bb.put(nameBytes)
        // Two length bytes, so attachment JSON must stay at or below 65535 bytes.
        bb.putShort(attBytes.size.toShort())
        bb.put(attBytes)
        bb.put(textBytes)
        return bb.array()
    }
}
