/*
 * Tests FloorControllerImpl, which settles who may talk. Each Node wires a controller to a send
 * function that launches onFloorMessage on every other node in backgroundScope, and to a clock
 * that reads testScheduler.currentTime. Contention windows, beacons, warnings and talk limits
 * therefore fire only as advanceTimeBy moves virtual time, and each node logs its FloorEvents
 * callbacks as strings that are compared in order. The later tests pair two PttEngines over
 * Devices that hand packets to each other; those engines also run on their own threads, so the
 * tests wait in real time as well as advancing the virtual clock.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.core.api.AudioPipeline
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.EventSink
import com.selvinex.ptt.core.api.FloorEvents
import com.selvinex.ptt.core.api.FloorMessage
import com.selvinex.ptt.core.api.FloorPriority
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.api.PttEngine
import com.selvinex.ptt.core.api.PttMode
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.PttTone
import com.selvinex.ptt.core.api.TransportCoordinator
import com.selvinex.ptt.core.floor.FloorControllerImpl
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Controllers on one virtual clock, each FloorMessage delivered to the others as the engine does. */
class FloorControllerTest {
    private class Node(val id: Int) : FloorEvents {
        val log = mutableListOf<String>()
        lateinit var floor: FloorControllerImpl
        val state get() = floor.state.value
        override fun onGranted() { log += "granted" }
        override fun onDenied(reason: String?) { log += "denied:$reason" }
        override fun onTalkerChanged(userId: Int?, displayName: String?) { log += "talker:$userId" }
        override fun onTalkWarning() { log += "warning" }
        override fun onRevoked(reason: String?) { log += "revoked:$reason" }
    }

    private val nodes = mutableListOf<Node>()

    /**
     * Because send launches coroutines instead of calling directly, a message arrives only when
     * the scheduler runs, like a network hop. The nodes list is read at send time, so nodes
     * created later still receive messages.
     */
    private fun TestScope.node(id: Int, priority: Int = FloorPriority.NORMAL) = Node(id).also { n ->
        val send = { msg: FloorMessage ->
            for (o in nodes) if (o !== n) backgroundScope.launch { o.floor.onFloorMessage(id, "u$id", msg) }
        }
        n.floor = FloorControllerImpl(backgroundScope, Identity(id, "u$id", 1, "ops", priority), send, n) { testScheduler.currentTime }
        nodes += n
    }

    /**
     * 250 ms covers the contention window, which the first test shows ends between 249 and 251 ms;
     * runCurrent then runs the tasks due at exactly that time.
     */
    private fun TestScope.talk(n: Node) {
        n.floor.requestFloor()
        advanceTimeBy(250)
        runCurrent()
        assertEquals(FloorState.TALKING, n.state)
    }

    /**
     * Both requests are made at virtual time 0. With equal priority node 1 wins here, and b logs
     * its denial before it learns that node 1 is talking.
     */
    @Test fun simultaneousRequestsYieldOneTalkerAfterTheWindow() = runTest {
        val a = node(1)
        val b = node(2)
        b.floor.requestFloor()
        a.floor.requestFloor()
        advanceTimeBy(249)
        assertEquals(FloorState.PENDING, a.state)
        advanceTimeBy(2)
        assertEquals(FloorState.TALKING, a.state)
        assertEquals(FloorState.IDLE, b.state)
        assertEquals(listOf("granted"), a.log)
        assertEquals(listOf("denied:lost contention", "talker:1"), b.log)
    }

    @Test fun requestWhileAnotherTalksIsDenied() = runTest {
        val a = node(1)
        val b = node(2)
        talk(a)
        // b already logged a as talker from a's announcement, so its request is answered "busy"
        // without any contention.
        b.floor.requestFloor()
        advanceTimeBy(300)
        assertEquals(listOf("talker:1", "denied:busy"), b.log)
        assertEquals(FloorState.TALKING, a.state)
    }

    /**
     * The peer shares a's NORMAL priority and gets nowhere, while the SUPERVISOR node takes over.
     * a then logs the revocation before it sees node 3 as talker.
     */
    @Test fun onlyStrictlyHigherPriorityPreempts() = runTest {
        val a = node(1)
        val peer = node(2)
        val boss = node(3, FloorPriority.SUPERVISOR)
        talk(a)
        peer.floor.requestFloor()
        advanceTimeBy(300)
        assertEquals(FloorState.TALKING, a.state)
        boss.floor.requestFloor()
        advanceTimeBy(300)
        assertEquals(FloorState.TALKING, boss.state)
        assertEquals(listOf("granted", "revoked:preempted", "talker:3"), a.log)
    }

    /**
     * talk() ends at virtual time 250, so the warning is due at 55,250 and the cut at 60,250.
     * Advancing 54,999 reaches 55,249, and the next millisecond fires the warning. Five more
     * seconds trigger the cut, where a learns the floor is free before the revocation. b sees only
     * the talker come and go.
     */
    @Test fun talkWarnsAt55sAndIsCutAt60s() = runTest {
        val a = node(1)
        val b = node(2)
        talk(a)
        advanceTimeBy(54_999)
        assertEquals(listOf("granted"), a.log)
        advanceTimeBy(1)
        runCurrent()
        assertEquals(listOf("granted", "warning"), a.log)
        advanceTimeBy(5_000)
        runCurrent()
        assertEquals(listOf("granted", "warning", "talker:null", "revoked:talk limit"), a.log)
        assertEquals(FloorState.IDLE, a.state)
        assertEquals(listOf("talker:1", "talker:null"), b.log)
    }

    /** A device around an engine: its microphone, speaker and history, and a link that hands each packet to [other]. */
    private class Device(val identity: Identity) : AudioPipeline, TransportCoordinator, EventSink {
        override val mode = MutableStateFlow(PttMode.DIRECT)
        override val peers = MutableStateFlow<List<Peer>>(emptyList())
        /**
         * An emission with no subscriber is dropped, and this buffer lets send's tryEmit succeed
         * while the engine's collector is still busy.
         */
        override val incoming = MutableSharedFlow<PttPacket>(extraBufferCapacity = 1024)
        override val statusLine = MutableStateFlow("")
        lateinit var other: Device
        /**
         * Holds the engine's frame callback between startCapture and stopCapture, which lets the
         * test push audio in as if it came from the microphone.
         */
        @Volatile var mic: ((ByteArray) -> Unit)? = null
        val ended = CopyOnWriteArrayList<Int>()
        /**
         * Each voice burst an engine reports, as its burstKey paired with the outgoing flag.
         */
        val bursts = CopyOnWriteArrayList<Pair<String, Boolean>>()
        override fun start(identity: Identity) = Unit
        override fun stop() = Unit
        override fun send(packet: PttPacket) { other.incoming.tryEmit(packet) }
        override fun startCapture(onFrame: (ByteArray) -> Unit): Boolean { mic = onFrame; return true }
        override fun stopCapture() { mic = null }
        override fun playFrame(senderId: Int, burstId: Int, seq: Int, pcm: ByteArray) = Unit
        override fun endBurst(senderId: Int, burstId: Int) { ended += senderId }
        override fun playTone(tone: PttTone) = Unit
        override fun release() = Unit
        override fun onChat(message: ChatMessage) = Unit
        override fun onVoiceBurst(senderId: Int, senderName: String, durationMs: Long, outgoing: Boolean, timestampMs: Long, burstKey: String) {
            bursts += burstKey to outgoing
        }
    }

    /** The engines run their own threads: waits in real time for what they report. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Gives up after five seconds; check throws IllegalStateException with "timed out".
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    /**
     * dana presses to talk and clears the 251 ms window, sends one frame, and is then carried past
     * the 60 s talk limit. Both devices must log one voice burst under the same key, outgoing on
     * dana and incoming on eve. eve's pipeline must end sender 1's burst, as it would have if dana
     * had let go.
     */
    @Test fun aBurstCutAtTheTalkLimitEndsAsAReleasedOne() = runTest {
        val dana = Device(Identity(1, "Dana", 1, "fire-3"))
        val eve = Device(Identity(2, "Eve", 1, "fire-3"))
        dana.other = eve
        eve.other = dana
        val (talker, listener) = listOf(dana, eve).map { d ->
            PttEngine(d, d, d, floorFactory = { send, events -> FloorControllerImpl(backgroundScope, d.identity, send, events) { testScheduler.currentTime } })
                .also { it.start(d.identity) }
        }
        // The links drop packets emitted before an engine subscribes, so both collectors must be
        // in place before pttDown.
        until { dana.incoming.subscriptionCount.value > 0 && eve.incoming.subscriptionCount.value > 0 }
        talker.pttDown()
        advanceTimeBy(251)
        until { talker.state.value.talkerIsSelf && listener.state.value.talkerName != null }
        // One 640-byte frame, every byte 9, given to the callback the talker's engine registered
        // through startCapture.
        dana.mic!!(ByteArray(640) { 9 })
        advanceTimeBy(60_000)
        runCurrent()
        until { talker.state.value.floor == FloorState.IDLE && talker.state.value.talkerName == null }
        until { eve.ended == listOf(1) && eve.bursts.isNotEmpty() && dana.bursts.isNotEmpty() }
        assertEquals(dana.bursts.single().first to true, dana.bursts.single())
        assertEquals(dana.bursts.single().first to false, eve.bursts.single())
        listOf(talker, listener).forEach { it.shutdown() }
    }

    /**
     * talk(a) leaves the clock at 250, and the next 800 ms take it to 1,050, after the 750 ms
     * beacon. b still shows a 1,150 ms after that beacon and has dropped it 1,550 ms after, so the
     * sweep falls between those two gaps.
     */
    @Test fun vanishedTalkerIsSweptAfterItsBeaconsStop() = runTest {
        val a = node(1)
        val b = node(2)
        talk(a) // TAKEN at 250, beacons at 750, 1250, ...
        advanceTimeBy(800)
        a.floor.shutdown() // gone after the 750 ms beacon
        advanceTimeBy(850) // 1150 ms after that beacon
        assertEquals(listOf("talker:1"), b.log)
        advanceTimeBy(400)
        assertEquals(listOf("talker:1", "talker:null"), b.log)
    }
}
