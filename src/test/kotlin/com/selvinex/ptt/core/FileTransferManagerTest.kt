/*
 * Runs two FileTransferManagers in one process, each wrapped in a Side that acts as its own
 * TransportCoordinator and EventSink. Whatever one manager sends is handed straight to the other
 * Side: FILE packets go to the peer manager's onFilePacket unless dropFiles is set, and CHAT
 * packets are decoded and delivered as incoming ChatMessages. Both sides share one MessageStore
 * and one coroutine scope, and each records its manager's transfer events. The HTTPS proxy
 * properties are redirected for each test and restored afterwards, and tests wait for DONE events
 * and then compare the reassembled file with the source bytes.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.Host
import com.selvinex.ptt.Recorder
import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.ChatPayload
import com.selvinex.ptt.core.api.EventSink
import com.selvinex.ptt.core.api.FilePayload
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.api.PttMode
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.TransferEvent
import com.selvinex.ptt.core.api.TransportCoordinator
import com.selvinex.ptt.core.files.FileTransferManager
import com.selvinex.ptt.core.store.MessageStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two devices' managers joined by a link that hands FILE packets and chats to the other side. */
@RunWith(RobolectricTestRunner::class)
class FileTransferManagerTest {
    /**
     * Each Side gets its own directory under the app's filesDir, passed to its manager through a
     * ContextWrapper, so the two devices never share files even though they share one Context.
     */
    private class Side(app: Context, id: Int, scope: CoroutineScope, store: MessageStore) : TransportCoordinator, EventSink {
        val identity = Identity(id, "u$id", 1, "ops")
        val dir = File(app.filesDir, "device$id").apply { mkdirs() }
        val chats = CopyOnWriteArrayList<ChatMessage>()
        lateinit var other: Side
        /**
         * The manager's coroutines read this on their own threads while the test flips it between
         * sends, so the field is volatile.
         */
        @Volatile var dropFiles = false
        val files = FileTransferManager(object : ContextWrapper(app) {
            override fun getFilesDir() = dir
        }, scope, { identity }, this, this, store)
        val events = Recorder(files.events)

        /**
         * Returns null while the transfer is still running; the event's localPath is where that
         * side's copy of the file ended up.
         */
        fun done(fileId: String) = events.items.firstOrNull { it.fileId == fileId && it.state == TransferEvent.State.DONE }
        /**
         * Only chats delivered by the peer count, because send rebuilds them with outgoing =
         * false.
         */
        val received get() = chats.filter { !it.outgoing }

        override val mode = MutableStateFlow(PttMode.MESH)
        override val peers = MutableStateFlow(emptyList<Peer>())
        override val incoming = MutableSharedFlow<PttPacket>()
        override val statusLine = MutableStateFlow("")
        override fun start(identity: Identity) {}
        override fun stop() {}
        override fun send(packet: PttPacket) {
            when (packet.type) {
                PttPacket.TYPE_FILE -> if (!dropFiles) other.files.onFilePacket(packet)
                // The !! makes a CHAT payload that fails to decode throw inside send. The rebuilt
                // message keeps channel, sender and attachment, and its timestamp is 0.
                PttPacket.TYPE_CHAT -> ChatPayload.decode(packet.payload)!!.let {
                    other.onChat(ChatMessage(packet.channelId, packet.senderId, it.senderName, it.targetId, it.text, 0, false, it.attachment))
                }
            }
        }

        override fun onChat(message: ChatMessage) { chats += message }
        override fun onVoiceBurst(senderId: Int, senderName: String, durationMs: Long, outgoing: Boolean, timestampMs: Long, burstKey: String) {}
    }

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Captured when the test instance is built, before joinTwoDevices overwrites them, so tearDown
     * can clear a property that was unset or restore its old value.
     */
    private val saved = listOf("https.proxyHost", "https.proxyPort").associateWith { System.getProperty(it) }
    private lateinit var store: MessageStore
    private lateinit var a: Side
    private lateinit var b: Side
    /**
     * Seed 1 gives the same content on every run, and meta's declared size of 5_000 matches this
     * length.
     */
    private val bytes = Random(1).nextBytes(5_000) // two chunks
    private val meta = AttachmentMeta(AttachmentMeta.KIND_DOCUMENT, "f-1", "notes.txt", "text/plain", 5_000)

    @Before fun joinTwoDevices() {
        // The upload goes to a closed local port and fails at once, so the mesh path runs.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        store = MessageStore(app)
        a = Side(app, 1, scope, store)
        b = Side(app, 2, scope, store)
        a.other = b
        b.other = a
    }

    @After fun tearDown() {
        // Managers and recorders stop first, then the scope their coroutines run in is cancelled,
        // and only then is the shared store closed.
        listOf(a, b).forEach { it.files.shutdown(); it.events.stop() }
        scope.cancel()
        store.close()
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    /**
     * The source is written into a's own directory and sent on channel 0 with the caption "see
     * this".
     */
    private fun sendFile(): String {
        val src = File(a.dir, "source.txt").apply { writeBytes(bytes) }
        a.files.sendAttachment(0, meta, "see this", src.path)
        return src.path
    }

    @Test fun failedUploadFallsBackToMeshChunksThatReassemble() {
        sendFile()
        // Both ends must reach DONE: b once it has reassembled the file, and a once its send has
        // finished.
        Host.waitUntil(10_000) { b.done("f-1") != null && a.done("f-1") != null }
        // A null url on the delivered attachment shows that no upload link was handed over, so the
        // bytes that follow came over the mesh.
        assertEquals("see this" to null, b.received.single().let { it.text to it.attachment!!.url })
        assertEquals(bytes.toList(), File(b.done("f-1")!!.localPath!!).readBytes().toList())
    }

    /**
     * With dropFiles set, a still completes its send but every FILE packet is thrown away, so b
     * holds only the chat. After the link is restored, requestDownload on that chat must get a to
     * resend the chunks.
     */
    @Test fun holderAnswersARequestForMissedChunks() {
        a.dropFiles = true
        sendFile()
        Host.waitUntil(10_000) { a.done("f-1") != null }
        assertNull(b.done("f-1"))
        a.dropFiles = false
        b.files.requestDownload(b.received.single())
        Host.waitUntil(10_000) { b.done("f-1") != null }
        assertEquals(bytes.toList(), File(b.done("f-1")!!.localPath!!).readBytes().toList())
    }

    @Test fun chunksWithBadCountsAreRefused() {
        val hash = FilePayload.hashOf("f-3")
        // Each chunk carries one byte that tags it, so the final file's contents show exactly
        // which chunks were kept.
        fun chunk(index: Int, count: Int, data: Int) = PttPacket(PttPacket.TYPE_FILE, 1, 1, hash and 0xFFFF, index, 6, 0, 0,
            FilePayload(FilePayload.SUBTYPE_CHUNK, hash, index, count, byteArrayOf(data.toByte())).encode())
        // count 0, count over the cap, index past the count, then a count that disagrees with the pinned one
        for (p in listOf(chunk(0, 0, 1), chunk(0, 2_000, 2), chunk(2, 2, 3), chunk(0, 2, 10), chunk(1, 3, 4), chunk(1, 2, 11))) {
            // Traced in order: count 0 is refused; count 2,000 is refused; index 2 with count 2 is
            // refused. Index 0 with count 2 is accepted and pins count 2. Index 1 with count 3
            // disagrees with the pin and is refused, and index 1 with count 2 completes the file.
            b.files.onFilePacket(p)
        }
        Host.waitUntil { b.events.items.any { it.state == TransferEvent.State.DONE } }
        // A refused chunk that raised any event would lengthen this list, so exactly two events
        // are expected: 50 percent after the first accepted chunk and 100 percent after the
        // second.
        assertEquals(listOf(TransferEvent.State.DOWNLOADING to 50, TransferEvent.State.DONE to 100), b.events.items.map { it.state to it.progress })
        assertEquals(listOf<Byte>(10, 11), File(b.events.items.last().localPath!!).readBytes().toList())
    }
}
