/*
 * Models one PTT wire packet: encode writes the 14-byte big-endian header and then the raw
 * payload, and decode parses those bytes back or returns null. Companion factories stamp the
 * identity's channel and user ids, hops 0 and a per-type TTL. Equality and hashing use the dedup
 * key plus channel, so a forRelay copy equals the packet it came from.
 */
package com.selvinex.ptt.core.api

import java.nio.ByteBuffer

/**
 * A single logical packet on the wire.
 *
 * Header layout (big-endian, 14 bytes):
 *  +---------+--------+-----------+-----------+----------+---------+--------+--------+
 *  | ver/flg | type   | channelId | senderId  | burstId  | seq     | ttl    | hops   |
 *  | 1 byte  | 1 byte | 2 bytes   | 4 bytes   | 2 bytes  | 2 bytes | 1 byte | 1 byte |
 *  +---------+--------+-----------+-----------+----------+---------+--------+--------+
 *  | payload ...
 */
data class PttPacket(
    val type: Int,
    val channelId: Int,
    val senderId: Int,
    val burstId: Int,
    val seq: Int,
    val ttl: Int,
    val hops: Int,
    val flags: Int,
    val payload: ByteArray,
) {
    /**
     * Bit 0 of the 4-bit flag nibble; among the factories, only audio with endOfBurst true sets
     * it.
     */
    val endOfBurst: Boolean get() = flags and FLAG_END_OF_BURST != 0

    fun encode(): ByteArray {
        val buf = ByteBuffer.allocate(HEADER_BYTES + payload.size)
        // Version goes in the high nibble and only the low 4 flag bits survive, so VERSION 1 with
        // the end-of-burst flag writes 0x11.
        buf.put(((VERSION shl 4) or (flags and 0x0F)).toByte())
        buf.put(type.toByte())
        // Ints are narrowed to their field width here and below: channelId, burstId and seq keep
        // their low 16 bits, and ttl and hops their low 8, which decode reads back as unsigned
        // values.
        buf.putShort(channelId.toShort())
        buf.putInt(senderId)
        buf.putShort(burstId.toShort())
        buf.putShort(seq.toShort())
        buf.put(ttl.toByte())
        buf.put(hops.toByte())
        buf.put(payload)
        return buf.array()
    }

    /** A copy for forwarding with TTL decremented and hops+1. */
    fun forRelay(): PttPacket = copy(ttl = ttl - 1, hops = hops + 1)

    // Identity for relay de-dup: sender id in the high 32 bits, then the type byte,
    // the low byte of the burst id and the 16-bit seq.
    fun dedupKey(): Long =
        (senderId.toLong() shl 32) or
            ((type and 0xFF).toLong() shl 24) or
            ((burstId and 0xFF).toLong() shl 16) or
            (seq and 0xFFFF).toLong()

    /**
     * Payload, ttl, hops, flags and the upper burstId bits are ignored; sender 7, type 1, burstId
     * 0x0102, seq 5 give key 0x0000000701020005 at any hop count.
     */
    override fun equals(other: Any?): Boolean =
        other is PttPacket && other.dedupKey() == dedupKey() && other.channelId == channelId
    /**
     * Matches equals, since equal packets share a dedup key.
     */
    override fun hashCode(): Int = dedupKey().hashCode()

    // ByteArray in a data class needs a content-based toString.
    override fun toString(): String =
        "PttPacket(type=$type, channelId=$channelId, senderId=$senderId, burstId=$burstId, " +
            "seq=$seq, ttl=$ttl, hops=$hops, flags=$flags, payload=${payload.contentToString()})"

    companion object {
        const val VERSION = 1
        const val HEADER_BYTES = 14

        const val TYPE_AUDIO = 1
        const val TYPE_FLOOR = 2
        const val TYPE_PRESENCE = 3
        const val TYPE_CHAT = 4
        const val TYPE_FILE = 5

        const val FLAG_END_OF_BURST = 0x1

        fun decode(bytes: ByteArray): PttPacket? {
            // Short input or a version nibble other than VERSION yields null, not an exception.
            if (bytes.size < HEADER_BYTES) return null
            val buf = ByteBuffer.wrap(bytes)
            val verFlags = buf.get().toInt() and 0xFF
            if (verFlags shr 4 != VERSION) return null
            val type = buf.get().toInt() and 0xFF
            val channelId = buf.short.toInt() and 0xFFFF
            // senderId stays a signed 32-bit int, unlike the masked fields.
            val senderId = buf.int
            val burstId = buf.short.toInt() and 0xFFFF
            val seq = buf.short.toInt() and 0xFFFF
            val ttl = buf.get().toInt() and 0xFF
            val hops = buf.get().toInt() and 0xFF
            // Every byte after the header is payload, so a 14-byte input gives an empty array.
            val payload = ByteArray(bytes.size - HEADER_BYTES)
            buf.get(payload)
            return PttPacket(
                type = type, channelId = channelId, senderId = senderId, burstId = burstId,
                seq = seq, ttl = ttl, hops = hops, flags = verFlags and 0x0F, payload = payload,
            )
        }

        /**
         * Only audio packets carry a burstId or flags; the other factories set both to 0.
         */
        fun audio(identity: Identity, burstId: Int, seq: Int, frame: ByteArray, endOfBurst: Boolean = false): PttPacket =
            PttPacket(
                type = TYPE_AUDIO, channelId = identity.channelId, senderId = identity.userId,
                burstId = burstId, seq = seq, ttl = PttConstants.VOICE_TTL, hops = 0,
                flags = if (endOfBurst) FLAG_END_OF_BURST else 0, payload = frame,
            )

        fun floor(identity: Identity, seq: Int, msg: FloorMessage): PttPacket =
            PttPacket(
                type = TYPE_FLOOR, channelId = identity.channelId, senderId = identity.userId,
                burstId = 0, seq = seq, ttl = PttConstants.CONTROL_TTL, hops = 0,
                flags = 0, payload = msg.encode(),
            )

        fun presence(identity: Identity, seq: Int): PttPacket =
            PttPacket(
                type = TYPE_PRESENCE, channelId = identity.channelId, senderId = identity.userId,
                burstId = 0, seq = seq, ttl = PttConstants.CONTROL_TTL, hops = 0,
                flags = 0, payload = PresenceMessage(identity.displayName).encode(),
            )

        fun chat(identity: Identity, seq: Int, payload: ChatPayload): PttPacket =
            PttPacket(
                type = TYPE_CHAT, channelId = identity.channelId, senderId = identity.userId,
                burstId = 0, seq = seq, ttl = PttConstants.CONTROL_TTL, hops = 0,
                flags = 0, payload = payload.encode(),
            )
    }
}
