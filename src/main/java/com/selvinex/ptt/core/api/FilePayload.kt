package com.selvinex.ptt.core.api

import java.nio.ByteBuffer

/**
 * File-transfer wire payload; a file is split into chunk payloads.
 *
 * Wire format (big-endian):
 *   [1 subtype][4 fileIdHash][2 chunkIndex][2 chunkCount][N chunk data bytes]
 * where `fileIdHash` is a hash of the file-id string, correlating a transfer's chunks.
 */
data class FilePayload(
    val subtype: Int,
    val fileIdHash: Int,
    val chunkIndex: Int,
    val chunkCount: Int,
    val data: ByteArray,
) {
    /**
     * Index and count are written as 16-bit shorts, so values above 65535 keep only their low
     * bits. A transfer therefore carries at most 65535 chunks.
     */
    fun encode(): ByteArray {
        val buf = ByteBuffer.allocate(1 + 4 + 2 + 2 + data.size)
        buf.put(subtype.toByte())
        buf.putInt(fileIdHash)
        buf.putShort(chunkIndex.toShort())
        buf.putShort(chunkCount.toShort())
        buf.put(data)
        return buf.array()
    }

    /**
     * Equality ignores chunkCount and data, so a repeated chunk with the same subtype, hash and
     * index compares equal.
     */
    override fun equals(other: Any?) = other is FilePayload && other.subtype == subtype &&
        other.fileIdHash == fileIdHash && other.chunkIndex == chunkIndex
    override fun hashCode() = (fileIdHash * 31 + chunkIndex) * 31 + subtype

    companion object {
        // Transfer subtypes:
        const val SUBTYPE_OFFER = 1
        const val SUBTYPE_CHUNK = 2
        const val SUBTYPE_REQUEST = 3

        /** Hash a file-id string into the wire's 4-byte [fileIdHash]. */
        fun hashOf(fileId: String): Int = fileId.hashCode()

        fun decode(bytes: ByteArray): FilePayload? {
            // 9 is the header size, so exactly 9 bytes decodes to empty data.
            if (bytes.size < 9) return null
            val buf = ByteBuffer.wrap(bytes)
            val subtype = buf.get().toInt() and 0xFF
            val hash = buf.int
            val index = buf.short.toInt() and 0xFFFF
            val count = buf.short.toInt() and 0xFFFF
            val data = ByteArray(buf.remaining()).also { buf.get(it) }
            return FilePayload(subtype, hash, index, count, data)
        }
    }
}
