/*
 * Converts floor-control messages to and from a fixed 10-byte big-endian form, where encode and
 * decode handle the kind code, priority, Lamport clock and subject id in the same order.
 */
package com.selvinex.ptt.core.api

import java.nio.ByteBuffer

/**
 * Floor-control wire messages.
 *
 * Wire format (big-endian):
 *   [1 kindCode][1 priority][4 lamportClock][4 subjectUserId]
 * Total = 10 bytes.
 */
data class FloorMessage(
    val kind: Kind,
    val priority: Int,      // FloorPriority.*
    val lamport: Int,       // sender's Lamport clock at send
    val subjectId: Int,
) {
    enum class Kind(val code: Int) {
        REQUEST(1), GRANTED(2), DENY(3), TAKEN(4), RELEASE(5), REVOKE(6), QUEUE_POS(7), IDLE(8);
        /**
         * Returns null for an unknown code, which makes decode reject the whole message.
         */
        companion object { fun from(code: Int) = entries.firstOrNull { it.code == code } }
    }

    fun encode(): ByteArray {
        val buf = ByteBuffer.allocate(1 + 1 + 4 + 4)
        buf.put(kind.code.toByte())
        // Stored as one byte and read back unsigned, so only values 0 to 255 round-trip.
        buf.put(priority.toByte())
        buf.putInt(lamport)
        buf.putInt(subjectId)
        return buf.array()
    }

    companion object {
        fun decode(bytes: ByteArray): FloorMessage? {
            // Shorter input yields null, and bytes past the tenth are ignored.
            if (bytes.size < 10) return null
            val buf = ByteBuffer.wrap(bytes)
            val kind = Kind.from(buf.get().toInt() and 0xFF) ?: return null
            val priority = buf.get().toInt() and 0xFF
            val lamport = buf.int
            val subjectId = buf.int
            return FloorMessage(kind, priority, lamport, subjectId)
        }
    }
}
