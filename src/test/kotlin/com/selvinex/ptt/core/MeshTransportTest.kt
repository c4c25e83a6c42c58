/*
 * Starts NearbyMeshTransport nodes through the Nearby Connections client, each with its own
 * MeshRouter, and records each node's incoming packets. Two nodes count as linked once each
 * reports READY with the expected peer count. Payloads encode sender and seq, so delivery is
 * checked by content. The relay test adds a raw ConnectionsClient that advertises and accepts only
 * B, then checks how B handles ttl and duplicate packets. @After stops transports, raw clients and
 * recorders before idling.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.Host
import com.selvinex.ptt.Recorder
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.TransportState
import com.selvinex.ptt.core.mesh.MeshRouter
import com.selvinex.ptt.core.transport.NearbyMeshTransport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshTransportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val started = mutableListOf<NearbyMeshTransport>()
    private val recorders = mutableListOf<Recorder<PttPacket>>()
    private val rawClients = mutableListOf<ConnectionsClient>()

    @After fun stopRadios() {
        started.forEach { it.stop() }
        rawClients.forEach { it.stopAllEndpoints(); it.stopAdvertising() }
        recorders.forEach { it.stop() }
        Host.idle(50)
    }

    private fun node(userId: Int, name: String): Pair<NearbyMeshTransport, Recorder<PttPacket>> {
        val t = NearbyMeshTransport(context, MeshRouter())
        val inbox = Recorder(t.incoming).also { recorders += it }
        t.start(Identity(userId, name, 9, "ops"))
        started += t
        return t to inbox
    }

    private fun packet(sender: Int, seq: Int, ttl: Int = 6) =
        PttPacket(PttPacket.TYPE_CHAT, 9, sender, 0, seq, ttl, 0, 0, byteArrayOf(sender.toByte(), seq.toByte()))

    /**
     * The peer count must match exactly, so a node with an extra or a missing peer keeps the wait
     * going.
     */
    private fun linked(vararg nodes: NearbyMeshTransport, peers: Int = 1) = Host.waitUntil {
        nodes.all { it.state.value == TransportState.READY && it.peers.value.size == peers }
    }

    @Test fun twoDevicesBecomePeersAndCarryPacketsBothWays() {
        val (a, inA) = node(1, "Ann")
        // A '#' inside the display name must reach the other side's peer list unchanged, which the
        // assertions below check.
        val (b, inB) = node(2, "Bo#b")
        linked(a, b)
        assertEquals(listOf(2 to "Bo#b"), a.peers.value.map { it.userId to it.displayName })
        assertEquals(listOf(1 to "Ann"), b.peers.value.map { it.userId to it.displayName })

        a.send(packet(1, 1))
        b.send(packet(2, 1))
        Host.waitUntil { inA.items.isNotEmpty() && inB.items.isNotEmpty() }
        assertEquals(listOf(2, 1), inA.items.single().payload.toList().map { it.toInt() })
        assertEquals(listOf(1, 1), inB.items.single().payload.toList().map { it.toInt() })
    }

    // A - B - C: C is a device that only B hears, so what A gets from C is B's relay.
    @Test fun middleNodeRelaysOnceAndNotPastTheLastHop() {
        val (a, inA) = node(1, "Ann")
        val (b, inB) = node(2, "Bob")
        linked(a, b)
        // A's only peer is B, and the test uses its endpoint id as the id under which C will see
        // B.
        val bEndpoint = a.peers.value.single().endpointId!!
        val c = Nearby.getConnectionsClient(context).also { rawClients += it }
        val ignore = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {}
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        // C advertises on the transport's service id so that B discovers it, and C accepts only
        // B's connection. Anything sent to C goes to a callback that ignores it.
        c.startAdvertising("Cy#3", PttConstants.NEARBY_SERVICE_ID, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
                if (endpointId == bEndpoint) c.acceptConnection(endpointId, ignore)
            }
            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }, AdvertisingOptions.Builder().build())
        // B now has two peers while A keeps one, so C is heard by B alone.
        linked(b, peers = 2)
        assertEquals(1, a.peers.value.size)

        val lastHop = packet(3, 1, ttl = 1)
        val relayed = packet(3, 2, ttl = 3)
        // lastHop arrives with ttl 1 and relayed with ttl 3, and relayed is sent twice to test
        // duplicate handling.
        for (p in listOf(lastHop, relayed, relayed)) c.sendPayload(listOf(bEndpoint), Payload.fromBytes(p.encode()))
        Host.waitUntil { inA.items.isNotEmpty() }
        Host.idle(200) // room for a wrong relay of lastHop or a second copy of relayed
        // B delivers each distinct packet once, so the duplicate copy of relayed is dropped.
        assertEquals(listOf(lastHop, relayed), inB.items)
        val got = inA.items.single()
        // A receives only B's relay of seq 2, with ttl lowered from 3 to 2 and hops raised from 0
        // to 1.
        assertEquals(listOf(2, 2, 1), listOf(got.seq, got.ttl, got.hops))
    }
}
