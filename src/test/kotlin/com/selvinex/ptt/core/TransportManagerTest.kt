/*
 * Feeds TransportManager two FakeTransports whose state, peers and incoming flows the test sets
 * directly, then reads back the manager's mode, status line, merged peers and incoming packets. A
 * fake's start only moves it to STARTING and its send only records the packet, so everything the
 * manager reports follows from values the test sets.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.Host
import com.selvinex.ptt.Recorder
import androidx.test.core.app.ApplicationProvider
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.api.PttMode
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.Transport
import com.selvinex.ptt.core.api.TransportKind
import com.selvinex.ptt.core.api.TransportState
import com.selvinex.ptt.core.transport.TransportManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportManagerTest {
    private class FakeTransport(override val kind: TransportKind) : Transport {
        override val state = MutableStateFlow(TransportState.STOPPED)
        override val peers = MutableStateFlow<List<Peer>>(emptyList())
        override val incoming = MutableSharedFlow<PttPacket>(extraBufferCapacity = 8)
        val sent = CopyOnWriteArrayList<PttPacket>()
        override fun start(identity: Identity) { state.value = TransportState.STARTING }
        override fun stop() { state.value = TransportState.STOPPED }
        override fun send(packet: PttPacket) { sent += packet }
    }

    private val mesh = FakeTransport(TransportKind.MESH)
    private val cloud = FakeTransport(TransportKind.CLOUD)
    private val manager = TransportManager(ApplicationProvider.getApplicationContext(), mesh, cloud)

    @After fun stop() = manager.stop()

    private fun expect(mode: PttMode, status: String) {
        Host.waitUntil { manager.mode.value == mode && manager.statusLine.value == status }
        assertEquals(mode to status, manager.mode.value to manager.statusLine.value)
    }

    private fun packet(seq: Int) = PttPacket(PttPacket.TYPE_CHAT, 1, 1, 0, seq, 6, 0, 0, ByteArray(0))

    /**
     * Traced: both links STARTING give NO_LINK; mesh READY with no peers still searches; one peer
     * gives DIRECT and a peer two hops away gives MESH; cloud READY gives CLOUD even with mesh
     * peers. Peers merge by userId and the mesh name wins for user 2. Both in ERROR give the
     * cloud's error text, and stop sets "stopped" at once.
     */
    @Test fun modeStatusLineAndPeersFollowTheTransports() {
        manager.start(Identity(1, "Ann", 1, "ops"))
        expect(PttMode.NO_LINK, "cloud: connecting… · searching for peers…")
        cloud.state.value = TransportState.STOPPED
        mesh.state.value = TransportState.READY
        expect(PttMode.NO_LINK, "cloud: off · searching for peers…")
        mesh.peers.value = listOf(Peer(2, "Bob"))
        expect(PttMode.DIRECT, "cloud: off · mesh: 1 nearby")
        mesh.peers.value = listOf(Peer(2, "Bob"), Peer(3, "Cy", hops = 2))
        expect(PttMode.MESH, "cloud: off · mesh: 2 nearby")
        cloud.peers.value = listOf(Peer(2, "Bob (cloud)"), Peer(4, "Dee"))
        cloud.state.value = TransportState.READY
        expect(PttMode.CLOUD, "cloud: on · mesh: 2 nearby")
        assertEquals(mapOf(2 to "Bob", 3 to "Cy", 4 to "Dee"), manager.peers.value.associate { it.userId to it.displayName })
        cloud.state.value = TransportState.ERROR
        mesh.state.value = TransportState.ERROR
        expect(PttMode.NO_LINK, "no server configured · mesh: error")
        manager.stop()
        assertEquals(PttMode.NO_LINK to "stopped", manager.mode.value to manager.statusLine.value)
    }

    @Test fun sendsOnEveryLinkThatIsUpAndMergesWhatTheyReceive() {
        manager.start(Identity(1, "Ann", 1, "ops"))
        mesh.state.value = TransportState.READY
        cloud.state.value = TransportState.READY
        // Mesh is READY but has no peer, so packet 1 reaches only the cloud.
        manager.send(packet(1)) // mesh has no peer yet
        mesh.peers.value = listOf(Peer(2, "Bob"))
        manager.send(packet(2))
        assertEquals(listOf(packet(1), packet(2)), cloud.sent)
        assertEquals(listOf(packet(2)), mesh.sent)

        val inbox = Recorder(manager.incoming)
        // A shared flow drops emissions made while it has no subscriber, so both links must be
        // collected before the packets go in.
        Host.waitUntil { mesh.incoming.subscriptionCount.value > 0 && cloud.incoming.subscriptionCount.value > 0 }
        mesh.incoming.tryEmit(packet(3))
        cloud.incoming.tryEmit(packet(4))
        Host.waitUntil { inbox.items.size == 2 }
        assertEquals(setOf(packet(3), packet(4)), inbox.items.toSet())
        // One packet carried by both links reaches the engine once.
        mesh.incoming.tryEmit(packet(5))
        // The cloud copy differs only in ttl and hops and still counts as the same packet.
        // packet(6) marks when both copies have been handled, and the extra idle allows time for a
        // late duplicate.
        cloud.incoming.tryEmit(packet(5).copy(ttl = 5, hops = 1))
        cloud.incoming.tryEmit(packet(6))
        Host.waitUntil { inbox.items.contains(packet(6)) }
        Host.idle(100)
        // Packets arrive from two links in no fixed order, so they are sorted by seq before
        // comparing.
        assertEquals(listOf(packet(3), packet(4), packet(5), packet(6)), inbox.items.sortedBy { it.seq })
        inbox.stop()
    }
}
