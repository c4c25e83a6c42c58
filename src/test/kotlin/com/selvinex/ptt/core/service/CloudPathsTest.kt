/*
 * Runs the service (as Alice) and a Peer (as Bob) against CloudStandIn or with no cloud at all, in
 * Robolectric. `start` fixes the order of setup: the cloud choice, the microphone permission, the
 * Mic and Speaker fakes, then the peer and the service. Each test drives the engine or the
 * attachment transfer, then polls with Host.waitUntil until the peer's chats, timeline rows,
 * transfer events or transport states show the expected outcome. The tests cover talk, chat and
 * presence over the relay, de-duplication when relay and mesh are both up, document upload and
 * download, the mesh size refusal, and relay reconnect timing. tearDown undoes setup and closes
 * the cloud last.
 */
package com.selvinex.ptt.core.service

import android.Manifest
import com.selvinex.ptt.Host
import com.selvinex.ptt.Mic
import com.selvinex.ptt.Peer
import com.selvinex.ptt.Recorder
import com.selvinex.ptt.Speaker
import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttMode
import com.selvinex.ptt.core.api.TransferEvent
import com.selvinex.ptt.core.api.TransportState
import com.selvinex.ptt.core.audio.BurstRecorder
import com.selvinex.ptt.stubs.CloudStandIn
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's cloud paths (relay, file upload/download) against the stand-in, and the mesh fallback without it. */
@RunWith(RobolectricTestRunner::class)
class CloudPathsTest {
    /**
     * Both identities share the third argument, 7, which the timeline queries below also read.
     */
    private val alice = Identity(101, "Alice", 7, "ops")
    private val bob = Identity(202, "Bob", 7, "ops")
    /**
     * The cloud is set only when a test starts with the cloud; tearDown closes it only if it is
     * non-null.
     */
    private var cloud: CloudStandIn? = null
    private lateinit var service: PttService
    private lateinit var peer: Peer
    /**
     * Holds the collectors launched in the reconnect test; tearDown cancels it so they stop with
     * the test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * The mesh is on by default only without the cloud, because otherwise the two sides would have
     * no link at all. Mic and Speaker are installed before the peer and the service start, so both
     * engines use them from their first frame.
     */
    private fun start(withCloud: Boolean, mesh: Boolean = !withCloud) {
        if (withCloud) cloud = Host.cloud() else Host.noCloud()
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Mic.install()
        Speaker.install()
        // With the cloud up, the peer is out of radio range unless [mesh], so everything goes through the relay.
        peer = Peer(bob, mesh = mesh)
        service = Host.startService(alice)
    }

    /**
     * Closes the peer and destroys the service before uninstalling Speaker, so no playout writes
     * to an uninstalled speaker. The cloud closes last, after everything that could still use it.
     */
    @After fun tearDown() {
        peer.close()
        service.onDestroy()
        Speaker.uninstall()
        scope.cancel()
        cloud?.close()
    }

    private fun events(files: com.selvinex.ptt.core.api.AttachmentTransfer) = Recorder(files.events).items

    /**
     * The bytes are seeded with the size, so two documents of the same size have identical content
     * and the receiver's copy can be compared byte for byte.
     */
    private fun document(bytes: Int) = File(Host.app.cacheDir, "report-$bytes.pdf").apply { writeBytes(Random(bytes).nextBytes(bytes)) }

    /**
     * The fileId is "doc-" plus the length, so a 200_000-byte file becomes "doc-200000"; the meta
     * is returned so tests can compare what the peer receives.
     */
    private fun send(file: File) = AttachmentMeta(AttachmentMeta.KIND_DOCUMENT, "doc-${file.length()}", file.name, "application/pdf", file.length())
        .also { service.filesOrNull!!.sendAttachment(0, it, "", file.path) }

    @Test fun talkChatAndPresenceGoThroughTheRelay() {
        start(withCloud = true)
        val engine = service.engineOrNull!!
        // The manager sets the mode before the status line, so the engine can show one without the other for a moment.
        Host.waitUntil(what = "cloud mode") {
            // The relay socket count of 2 means both the service and the peer have connected to
            // the relay.
            engine.state.value.let { it.mode == PttMode.CLOUD && it.statusLine.startsWith("cloud: on") } && cloud!!.relaySocketCount == 2
        }
        // With no mesh neighbours, the status line reports only the cloud and that it is still
        // searching.
        assertEquals("cloud: on · searching for peers…", engine.state.value.statusLine)

        Mic.next(Mic.Frames((0 until 30).map(Mic::toneFrame)))
        engine.pttDown()
        Host.waitUntil(what = "floor") { engine.state.value.floor == FloorState.TALKING }
        // At least 10 voice frames must reach the speaker before release, so the burst really
        // crossed the relay.
        Host.waitUntil(what = "peer hears") { Speaker.voiceIndices().size >= 10 }
        engine.pttUp()
        engine.sendChat("over the relay")
        Host.waitUntil(what = "chat") { peer.chats.any { it.text == "over the relay" && it.senderName == "Alice" } }

        // Presence is sent on connect and then every 30 s, so each side learns the other's name.
        Host.waitUntil(timeoutMs = 45_000, what = "presence") {
            engine.state.value.peers.any { it.displayName == "Bob" } && peer.engine.state.value.peers.any { it.displayName == "Alice" }
        }
    }

    @Test fun withTheCloudAndTheMeshBothUpEachChatAndBurstArrivesOnce() {
        start(withCloud = true, mesh = true)
        val engine = service.engineOrNull!!
        Host.waitUntil(what = "both links") {
            listOf(engine, peer.engine).all { it.state.value.statusLine == "cloud: on · mesh: 1 nearby" } && cloud!!.relaySocketCount == 2
        }
        engine.sendChat("water at gate 4")
        val frames = (0 until 30).map(Mic::toneFrame)
        val mic = Mic.Frames(frames)
        Mic.next(mic)
        engine.pttDown()
        Host.waitUntil(what = "floor") { engine.state.value.floor == FloorState.TALKING }
        // Releasing only after the mic has served all 30 frames makes sure the whole burst was
        // sent, which the recording check below relies on.
        Host.waitUntil(what = "frames served") { mic.served >= frames.size }
        engine.pttUp()
        Host.waitUntil(what = "voice row") { runBlocking { peer.store.observeTimeline(7).first() }.any { it.kind == HistoryEntry.Kind.VOICE } }
        // The extra 500 ms gives a duplicate arriving by the second path time to land before the
        // counts are checked.
        Host.idle(500)

        assertEquals(1, peer.chats.count { it.text == "water at gate 4" })
        val rows = runBlocking { peer.store.observeTimeline(7).first() }
        // The chat was sent before the burst and the timeline is newest first, so exactly one
        // VOICE row then one CHAT row means nothing was doubled.
        assertEquals(listOf(HistoryEntry.Kind.VOICE, HistoryEntry.Kind.CHAT), rows.map { it.kind })
        val wav = BurstRecorder.fileFor(peer.context, rows.first().burstKey!!)
        Host.waitUntil(what = "recording") { wav.isFile }
        // This drops the 44-byte WAV header, splits the rest into PCM frames and maps each to its
        // tone index, dropping frames Mic.indexOf does not recognise. A frame delivered by both
        // paths would show up as a repeated index, such as 0, 1, 1, 2.
        val recorded = wav.readBytes().drop(44).chunked(PttConstants.PCM_FRAME_BYTES).mapNotNull { Mic.indexOf(it.toByteArray()) }
        assertEquals((0 until 30).toList(), recorded)
    }

    @Test fun documentIsUploadedAndThePeerDownloadsTheSameBytes() {
        start(withCloud = true)
        Host.waitUntil(what = "relay") { cloud!!.relaySocketCount == 2 }
        val sent = events(service.filesOrNull!!)
        val received = events(peer.files)
        val file = document(200_000)
        val meta = send(file)
        // A chat whose attachment has a url shows that the upload finished and the link reached
        // the peer.
        Host.waitUntil(what = "chat with url") { peer.chats.any { it.attachment?.url != null } }
        val chat = peer.chats.single { it.attachment != null }
        assertEquals(meta.name, chat.attachment!!.name)
        // Nothing is fetched until the peer asks, so the download events begin only here.
        peer.files.requestDownload(chat)
        Host.waitUntil(what = "download") { received.any { it.state == TransferEvent.State.DONE } }

        val path = received.last { it.state == TransferEvent.State.DONE }.localPath!!
        assertArrayEquals(file.readBytes(), File(path).readBytes())
        // The downloaded copy lands in filesDir/attachments, and the peer's chat row is then
        // pointed at that path.
        assertEquals(File(peer.context.filesDir, "attachments"), File(path).parentFile)
        val row = runBlocking { peer.store.observeTimeline(7).first() }.single { it.kind == HistoryEntry.Kind.CHAT }
        assertEquals(path, row.attachmentPath)
        // The sender reports only UPLOADING and DONE, so no mesh transfer or failure happened
        // alongside the upload.
        assertEquals(listOf(TransferEvent.State.UPLOADING, TransferEvent.State.DONE), sent.map { it.state }.distinct())
        assertEquals(listOf(TransferEvent.State.DOWNLOADING, TransferEvent.State.DONE), received.map { it.state }.distinct())
    }

    @Test fun withoutTheCloudFilesGoOverTheMeshUpToTheirLimit() {
        start(withCloud = false)
        Host.waitUntil(what = "mesh link") { service.engineState!!.value.peers.isNotEmpty() && peer.engine.state.value.peers.isNotEmpty() }
        val sent = events(service.filesOrNull!!)
        val received = events(peer.files)
        val small = document(50_000)
        send(small)
        // The 50_000-byte document travels over the mesh alone, which is why the wait is longer
        // than the default.
        Host.waitUntil(timeoutMs = 20_000, what = "mesh assembly") { received.any { it.state == TransferEvent.State.DONE } }
        assertArrayEquals(small.readBytes(), File(received.last().localPath!!).readBytes())

        // This is one byte past 4 MiB (4,194,305 bytes), so the sender must refuse it with a
        // FAILED event instead of starting a transfer.
        send(document(4 * 1024 * 1024 + 1))
        Host.waitUntil(timeoutMs = 20_000, what = "refusal") { sent.any { it.state == TransferEvent.State.FAILED } }
        assertEquals("too large for offline transfer", sent.single { it.state == TransferEvent.State.FAILED }.error)
    }

    @Test fun theRelayReconnectsByItselfWhenDropped() {
        start(withCloud = true)
        Host.waitUntil(what = "relay") { peer.cloud.state.value == TransportState.READY && cloud!!.relaySocketCount == 2 }
        val states = CopyOnWriteArrayList<TransportState>()
        // Every state of the peer's cloud transport is recorded, including the STARTING it passes
        // through while reconnecting.
        scope.launch { peer.cloud.state.collect { states += it } }
        // When each of Alice's presences reaches the peer.
        val presences = CopyOnWriteArrayList<Long>()
        scope.launch { peer.cloud.incoming.collect { if (it.type == 3 && it.senderId == alice.userId) presences += System.currentTimeMillis() } }
        // The collector must have seen at least the current state before the drop, or the STARTING
        // that follows could be missed.
        Host.waitUntil { states.isNotEmpty() }
        Host.idle(3_000)
        val dropped = System.currentTimeMillis()
        cloud!!.dropRelaySockets()
        // Arrivals before the drop are discarded, so the spacing check below covers only presences
        // after the reconnect.
        presences.clear()
        // The reconnect counts as done only once STARTING has been seen and the last state is
        // READY again.
        Host.waitUntil(timeoutMs = 15_000, what = "reconnect") { states.last() == TransportState.READY && TransportState.STARTING in states }
        assertTrue(cloud!!.relaySocketCount >= 1)
        // Alice's presence beat goes on once per interval after the reconnect, not once more for the dropped socket.
        Host.waitUntil(timeoutMs = 45_000, what = "presence beat") { presences.lastOrNull()?.let { it - dropped >= 29_000 } == true }
        // Each gap must be at least 28 s, slightly below the 30 s interval. An extra beat for the
        // dropped socket would leave a gap far shorter than that.
        presences.zipWithNext { a, b -> assertTrue("presences ${b - a} ms apart", b - a >= 28_000) }
    }
}
