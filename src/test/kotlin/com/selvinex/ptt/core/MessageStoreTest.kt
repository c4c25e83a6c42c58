/*
 * Writes chats and voice bursts to a MessageStore on the Robolectric application context and reads
 * them back through its Flow queries. Reads either take the first emission under runBlocking or
 * record live emissions with a Recorder. ts increases with every write, so each row has a
 * distinct, increasing timestamp, and chat marks a message outgoing when user 1 sent it.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.Host
import com.selvinex.ptt.Recorder
import androidx.test.core.app.ApplicationProvider
import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.store.MessageStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {
    private val store = MessageStore(ApplicationProvider.getApplicationContext())
    private var ts = 1_000L

    @After fun close() = store.close()

    private fun chat(from: Int, to: Int, text: String, channel: Int = 1, attachment: AttachmentMeta? = null) =
        store.appendChat(ChatMessage(channel, from, "u$from", to, text, ts++, from == 1, attachment))

    private fun timeline(): List<HistoryEntry> = runBlocking { store.observeTimeline(1).first() }

    @Test fun timelineUpdatesLiveWithTheChannelsChat() {
        val live = Recorder(store.observeTimeline(1))
        // Waiting for the first emission before writing means the check after the writes sees a
        // genuine update, not just the initial query.
        Host.waitUntil { live.items.isNotEmpty() }
        chat(1, 0, "hello all")
        chat(2, 0, "other channel", channel = 2)
        Host.waitUntil { live.items.last().isNotEmpty() }
        live.stop()
        assertEquals(listOf("hello all"), live.items.last().map { it.text })
        assertEquals(HistoryEntry.Kind.CHAT, live.items.last().single().kind)
    }

    @Test fun voiceBurstIsKeptOnceAndTakesItsTranscript() {
        store.appendVoice(1, 2, "u2", 1_500, false, ts++, "2-5")
        // A second append with the same burstKey "2-5" returns -1 and leaves the first row, with
        // its 1,500 ms duration, in place.
        assertEquals(-1L, store.appendVoice(1, 2, "u2", 900, false, ts++, "2-5"))
        store.setTranscript("2-5", "copy that")
        val voice = timeline().single()
        assertEquals(listOf(HistoryEntry.Kind.VOICE, "copy that", 1_500L, "2-5"), listOf(voice.kind, voice.text, voice.durationMs, voice.burstKey))
    }

    @Test fun dmThreadHoldsOnlyThatPairInBothDirections() {
        chat(1, 2, "to bob")
        chat(2, 1, "to ann")
        chat(2, 0, "to everyone")
        chat(3, 1, "cy to ann")
        chat(1, 3, "ann to cy")
        chat(2, 1, "elsewhere", channel = 2)
        store.appendVoice(1, 2, "u2", 1_000, false, ts++, "2-1")
        // Only the 1-2 pair in channel 1 qualifies, which excludes the broadcast, other pairs,
        // channel 2 and the voice row. "to ann" is newer than "to bob" and comes first, so the
        // thread lists the newest message first.
        val dm = runBlocking { store.observeDm(1, selfId = 1, peerId = 2).first() }
        assertEquals(listOf("to ann", "to bob"), dm.map { it.text })
    }

    @Test fun attachmentPathLandsOnItsRow() {
        chat(2, 0, "photo", attachment = AttachmentMeta(AttachmentMeta.KIND_IMAGE, "f-9", "a.jpg"))
        // The path is matched by fileId and lands on the row whose attachment carries "f-9".
        store.setAttachmentPath("f-9", "/files/attachments/f-9_a.jpg")
        val row = timeline().single()
        assertEquals("/files/attachments/f-9_a.jpg" to "f-9", row.attachmentPath to row.attachment?.fileId)
    }
}
