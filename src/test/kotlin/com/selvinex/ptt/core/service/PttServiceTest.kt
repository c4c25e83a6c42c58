/*
 * Tests push-to-talk, chat and VOX between the service (as Alice) and a Peer (as Bob) over the
 * mesh only, in Robolectric. setUp disables the cloud, grants the microphone permission, installs
 * the Mic and Speaker fakes, starts the service and the peer, then waits until each lists the
 * other. Tests queue microphone frames, press and release through the engine, and poll the peer's
 * chats, both timelines, Speaker's writes and the recorded WAV files. tearDown closes the peer and
 * destroys the service before uninstalling Speaker.
 */
package com.selvinex.ptt.core.service

import android.Manifest
import com.selvinex.ptt.Host
import com.selvinex.ptt.Mic
import com.selvinex.ptt.Peer
import com.selvinex.ptt.Speaker
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttTone
import com.selvinex.ptt.core.audio.BurstRecorder
import com.selvinex.ptt.core.audio.ToneSynth
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push-to-talk between the device under test (through PttService) and a peer engine, over the Nearby mesh. */
@RunWith(RobolectricTestRunner::class)
class PttServiceTest {
    private val alice = Identity(101, "Alice", 7, "ops")
    private val bob = Identity(202, "Bob", 7, "ops")
    private lateinit var service: PttService
    private lateinit var peer: Peer

    @Before fun setUp() {
        Host.noCloud()
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Mic.install()
        Speaker.install()
        service = Host.startService(alice)
        peer = Peer(bob)
        linked()
    }

    /**
     * The link counts only when both sides see each other by userId; a one-sided discovery would
     * keep waiting.
     */
    private fun linked() = Host.waitUntil(what = "mesh link") {
        service.engineState!!.value.peers.any { it.userId == bob.userId } && peer.engine.state.value.peers.any { it.userId == alice.userId }
    }

    @After fun tearDown() {
        peer.close()
        service.onDestroy()
        Speaker.uninstall()
    }

    /**
     * Reads one snapshot of the timeline for channel 7, newest first; a test that needs fresh rows
     * calls it again.
     */
    private fun history(store: com.selvinex.ptt.core.api.MessageHistory) = runBlocking { store.observeTimeline(7).first() }

    @Test fun talkReachesThePeerInOrderAndBothHistoriesRecordIt() {
        val frames = (0 until 40).map(Mic::toneFrame)
        val mic = Mic.Frames(frames)
        Mic.next(mic)
        val engine = service.engineOrNull!!
        engine.pttDown()
        Host.waitUntil(what = "floor") { engine.state.value.floor == FloorState.TALKING }
        Host.waitUntil(what = "peer's talker") { peer.engine.state.value.talkerName == "Alice" }
        // The test releases only after all 40 frames were read, so the peer can hear the burst in
        // full.
        Host.waitUntil(what = "frames served") { mic.served >= frames.size }
        engine.pttUp()
        Host.waitUntil(what = "voice rows") {
            history(peer.store).any { it.kind == HistoryEntry.Kind.VOICE } && history(service.historyOrNull!!).any { it.kind == HistoryEntry.Kind.VOICE }
        }

        val heard = Speaker.voiceIndices()
        assertTrue("peer heard $heard", heard.size >= 20)
        // Sorted and distinct must equal what was heard, so indices must strictly increase. For
        // example, [0, 1, 3] passes, while [1, 0] or [1, 1] fail.
        assertEquals(heard.sorted().distinct(), heard)
        val grant = Speaker.writes.indexOfFirst { it.pcm.contentEquals(ToneSynth.pcm(PttTone.GRANT)) }
        val firstVoice = Speaker.writes.indexOfFirst { it.thread == "CohortPTT-Playout" }
        // The range check also fails when GRANT was never written (index -1), so it proves the
        // tone was played and preceded the first playout write.
        assertTrue("GRANT at $grant before voice at $firstVoice", grant in 0 until firstVoice)

        val mine = history(service.historyOrNull!!).single { it.kind == HistoryEntry.Kind.VOICE }
        val theirs = history(peer.store).single { it.kind == HistoryEntry.Kind.VOICE }
        assertTrue(mine.outgoing)
        assertFalse(theirs.outgoing)
        assertEquals("Alice", theirs.senderName)
        // Both sides name the burst with the same key, which is what ties the peer's WAV recording
        // to the sender's row.
        assertEquals(mine.burstKey, theirs.burstKey)
        Host.waitUntil(what = "recording") { BurstRecorder.fileFor(peer.context, theirs.burstKey!!).isFile }
    }

    @Test fun aNewSessionReachesThePeerThatStayedOnAndEveryBurstIsKept() {
        for (session in 1..2) {
            if (session == 2) {
                // Off duty and back: the service ends the session and a new one starts.
                service.onDestroy()
                service = Host.startService(alice)
                linked()
            }
            val mic = Mic.Frames((0 until 25).map(Mic::toneFrame))
            Mic.next(mic)
            val engine = service.engineOrNull!!
            engine.pttDown()
            Host.waitUntil(what = "floor") { engine.state.value.floor == FloorState.TALKING }
            Host.waitUntil(what = "frames served") { mic.served >= 25 }
            engine.pttUp()
            engine.sendChat("session $session")
            Host.waitUntil(what = "chat $session") { peer.chats.any { it.text == "session $session" } }
            Host.waitUntil(what = "voice rows $session") {
                // Each store must hold exactly `session` voice rows, so 1 after the first pass and
                // 2 after the second; a burst lost across the restart would stall this.
                listOf(peer.store, service.historyOrNull!!).all { store -> history(store).count { it.kind == HistoryEntry.Kind.VOICE } == session }
            }
        }
        val mine = history(service.historyOrNull!!).filter { it.kind == HistoryEntry.Kind.VOICE }.map { it.burstKey!! }
        val theirs = history(peer.store).filter { it.kind == HistoryEntry.Kind.VOICE }.map { it.burstKey!! }
        assertEquals(mine, theirs)
        // Equal key lists in the same order, with two distinct keys, show that the new session did
        // not reuse the first session's burst key.
        assertEquals(2, mine.distinct().size)
        Host.waitUntil(what = "recordings") {
            mine.all { BurstRecorder.fileFor(Host.app, it).isFile && BurstRecorder.fileFor(peer.context, it).isFile }
        }
    }

    @Test fun pressWhileThePeerTalksIsDenied() {
        // The peer presses first, so its capture opens and takes these 200 frames, enough to keep
        // it talking throughout.
        Mic.next(Mic.Frames((0 until 200).map(Mic::toneFrame)))
        peer.engine.pttDown()
        Host.waitUntil(what = "peer floor") { peer.engine.state.value.floor == FloorState.TALKING }
        val engine = service.engineOrNull!!
        Host.waitUntil(what = "busy") { engine.state.value.talkerName == "Bob" }
        // Earlier writes are cleared, so the DENY check only sees what follows Alice's press.
        Speaker.writes.clear()
        engine.pttDown()
        Host.waitUntil(what = "DENY tone") { Speaker.played(ToneSynth.pcm(PttTone.DENY)) }
        assertEquals(FloorState.IDLE, engine.state.value.floor)
        // Only the peer's capture is open, so the denied press did not open Alice's microphone.
        assertEquals(1, Mic.open())
        peer.engine.pttUp()
    }

    @Test fun chatToTheChannelAndToThePeerArrivesButNotToAThird() {
        val engine = service.engineOrNull!!
        engine.sendChat("all hands", 0)
        engine.sendChat("just you", bob.userId)
        // 999 matches no linked user, so this chat must not reach Bob.
        engine.sendChat("not you", 999)
        Host.waitUntil(what = "chats") { peer.chats.size >= 2 }
        // The pause gives a wrongly delivered third chat time to arrive before the exact list is
        // checked.
        Thread.sleep(300)
        Host.waitUntil { true }
        assertEquals(listOf("all hands", "just you"), peer.chats.map { it.text })
        // The peer's chat list is in arrival order, while the timeline is newest first, hence the
        // reversed order.
        assertEquals(listOf("just you", "all hands"), history(peer.store).map { it.text }) // newest first
    }

    @Test fun voxStartsOnLoudFramesAndSilenceEndsIt() {
        val engine = service.engineOrNull!!
        val loud = Mic.Frames((0 until 30).map(Mic::toneFrame))
        Mic.next(loud)
        engine.voxEnabled = true
        Host.waitUntil(what = "vox transmit") { engine.state.value.floor == FloorState.TALKING }
        Host.waitUntil(what = "peer hears") { Speaker.voiceIndices().isNotEmpty() }
        Host.waitUntil(timeoutMs = 15_000, what = "silence ends it") { engine.state.value.floor == FloorState.IDLE }
        Host.waitUntil(what = "voice row") { history(peer.store).any { it.kind == HistoryEntry.Kind.VOICE } }
    }

    @Test fun voxListensAgainAfterAManualBurst() {
        val loud = AtomicBoolean(false)
        // An endless source, of size Int.MAX_VALUE, gives zero-filled silent frames until `loud`
        // is set, then tone frames by index.
        val mic = Mic.Frames(object : AbstractList<ByteArray>() {
            override val size = Int.MAX_VALUE
            override fun get(index: Int) = if (loud.get()) Mic.toneFrame(index) else ByteArray(PttConstants.PCM_FRAME_BYTES)
        })
        // The same source is queued for two opens, so whichever capture is running when `loud`
        // flips reads the tone.
        Mic.next(mic); Mic.next(mic)
        val engine = service.engineOrNull!!
        engine.voxEnabled = true
        // With VOX on and nothing pressed, the microphone is already open and listening on
        // silence.
        Host.waitUntil(what = "vox listening") { Mic.open() == 1 }
        engine.pttDown()
        Host.waitUntil(what = "manual talk") { engine.state.value.floor == FloorState.TALKING }
        engine.pttUp()
        Host.waitUntil(what = "released") { engine.state.value.floor == FloorState.IDLE }
        loud.set(true)
        // After the manual press and release, loud frames alone must start talking again, so VOX
        // resumed listening.
        Host.waitUntil(what = "vox talks again") { engine.state.value.floor == FloorState.TALKING }
    }

    @Test fun offDutyReleasesTheMicrophoneAndTheSession() {
        // An empty frame list keeps the mic open without any frames ever reaching VOX.
        Mic.next(Mic.Frames(emptyList()))
        service.engineOrNull!!.voxEnabled = true
        Host.waitUntil(what = "mic open") { Mic.open() == 1 }
        PttService.stop(Host.app)
        // Robolectric only records the stop request, so the test calls onDestroy itself to run the
        // teardown.
        assertTrue(shadowOf(Host.app).nextStoppedService != null)
        service.onDestroy()
        assertNull(service.engineOrNull)
        // After destruction no capture remains open and the engine is gone.
        assertEquals(0, Mic.open())
    }
}
