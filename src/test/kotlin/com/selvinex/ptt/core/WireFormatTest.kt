/*
 * Round-trips each wire type (PttPacket, FloorMessage, FilePayload, ChatPayload with an
 * AttachmentMeta) through encode and decode. It checks that a chat in the older layout, with no
 * marker, still decodes. It also checks that truncated or corrupted input makes each decoder
 * return null rather than throw.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.ChatPayload
import com.selvinex.ptt.core.api.FilePayload
import com.selvinex.ptt.core.api.FloorMessage
import com.selvinex.ptt.core.api.FloorPriority
import com.selvinex.ptt.core.api.PttPacket
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WireFormatTest {
    @Test fun everyPayloadSurvivesItsRoundTrip() {
        val packet = PttPacket(PttPacket.TYPE_AUDIO, 513, -7, 40_000, 65_000, 3, 2, PttPacket.FLAG_END_OF_BURST, byteArrayOf(1, 2, 3))
        val back = PttPacket.decode(packet.encode())!!
        // PttPacket carries a ByteArray, whose equals compares identity, so the packet is compared
        // through toString.
        assertEquals(packet.toString(), back.toString())
        assertEquals(true, back.endOfBurst)

        val floor = FloorMessage(FloorMessage.Kind.REVOKE, FloorPriority.EMERGENCY, 123_456, -9)
        assertEquals(floor, FloorMessage.decode(floor.encode()))

        val file = FilePayload(FilePayload.SUBTYPE_CHUNK, FilePayload.hashOf("f-1"), 1023, 1024, byteArrayOf(9, 8))
        val fileBack = FilePayload.decode(file.encode())!!
        // FilePayload's data is also a ByteArray, so the scalar fields are compared as a list and
        // the bytes through toList on the next line.
        assertEquals(listOf(file.subtype, file.fileIdHash, file.chunkIndex, file.chunkCount), listOf(fileBack.subtype, fileBack.fileIdHash, fileBack.chunkIndex, fileBack.chunkCount))
        assertEquals(file.data.toList(), fileBack.data.toList())

        val meta = AttachmentMeta(AttachmentMeta.KIND_LOCATION, "f-2", "here", "text/plain", 12, "https://files.example/files/x", lat = 1.5, lon = -2.25)
        // "Zoë" and "✓" encode to more than one UTF-8 byte each, so this also checks that lengths
        // are counted in bytes, not characters.
        val chat = ChatPayload(42, "Zoë", "meet ✓", meta)
        assertEquals(chat, ChatPayload.decode(chat.encode()))
    }

    @Test fun legacyChatWithoutMarkerDecodes() {
        val name = "Ann".encodeToByteArray()
        val text = "hello".encodeToByteArray()
        // The older layout is a 4-byte big-endian sender id (ByteBuffer's default order), one
        // name-length byte, the name, then the text up to the end. Here that is 4 + 1 + 3 + 5 = 13
        // bytes.
        val v1 = ByteBuffer.allocate(4 + 1 + name.size + text.size).putInt(7).put(name.size.toByte()).put(name).put(text).array()
        assertEquals(ChatPayload(7, "Ann", "hello"), ChatPayload.decode(v1))
    }

    @Test fun malformedInputDecodesToNull() {
        val packet = PttPacket(PttPacket.TYPE_FLOOR, 1, 1, 0, 1, 6, 0, 0, ByteArray(0)).encode()
        // The first cut keeps only 13 bytes of the encoded packet, and the second overwrites its
        // first byte; both must decode to null.
        assertNull(PttPacket.decode(packet.copyOf(13)))
        assertNull(PttPacket.decode(packet.copyOf().also { it[0] = 0x21 }))
        val floor = FloorMessage(FloorMessage.Kind.IDLE, 0, 1, 1).encode()
        assertNull(FloorMessage.decode(floor.copyOf(9)))
        assertNull(FloorMessage.decode(floor.copyOf().also { it[0] = 99 }))
        assertNull(FilePayload.decode(ByteArray(8)))
        val chat = ChatPayload(0, "Ann", "hi").encode()
        assertNull(ChatPayload.decode(chat.copyOf(5)))
        // Byte 5 is read as the name length here, so setting it to 100 claims a name far longer
        // than the bytes that follow.
        assertNull(ChatPayload.decode(chat.copyOf().also { it[5] = 100 })) // name longer than the payload
        // Traced through the older layout, this is sender id 7 and a name length of 50, but only
        // one byte follows.
        assertNull(ChatPayload.decode(byteArrayOf(0, 0, 0, 7, 50, 65))) // V1 name longer than the payload
    }
}
