package com.selvinex.ptt.core.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.api.PttMode
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.Transport
import com.selvinex.ptt.core.api.TransportCoordinator
import com.selvinex.ptt.core.api.TransportState
import com.selvinex.ptt.core.mesh.MeshRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Fan-in composer for the two PTT transports.
 *
 * - **Mode is a pure function of transport availability**, recomputed on every change of any
 *   input flow.
 * - **Sends dual-emit** to both transports while each is up.
 *
 * Internal collectors run on a [CoroutineScope] tied to the manager's `start`-to-`stop`
 * lifetime.
 */
class TransportManager(
    private val context: Context,
    private val mesh: Transport,
    private val cloud: Transport,
) : TransportCoordinator {

    private val _mode = MutableStateFlow(PttMode.NO_LINK)
    override val mode: StateFlow<PttMode> = _mode

    /**
     * No replay, 256 slots of extra buffer with DROP_OLDEST overflow. **Drop, never block** — a
     * slow consumer must not backpressure the transports.
     *
     * Extra buffer capacity must be non-zero for DROP_OLDEST to be allowed without replay.
     */
    private val _incoming = MutableSharedFlow<PttPacket>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val incoming: SharedFlow<PttPacket> = _incoming

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    override val peers: StateFlow<List<Peer>> = _peers

    private val _statusLine = MutableStateFlow("stopped")
    override val statusLine: StateFlow<String> = _statusLine

    private val internetAvailable = MutableStateFlow(false)

    /** Remembers the packets already handed on, so a copy on the other link is dropped. */
    private val seen = MeshRouter()

    private var scope: CoroutineScope? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Volatile so that a stop on one thread is seen by a later start on another.
     */
    @Volatile private var started: Boolean = false

    /**
     * Start both transports and begin observing their state to drive [mode] / [peers] /
     * [statusLine]. Idempotent — a second call without an intervening [stop] is a no-op
     * (logs at WARN).
     */
    override fun start(identity: Identity) {
        if (started) {
            Log.w(TAG, "coordinator: start() while already started; ignoring")
            return
        }
        started = true
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = s

        // Fan-in both transports into the single extraBufferCapacity = 256 SharedFlow with
        // DROP_OLDEST overflow; a packet that both links carry goes on once.
        seen.reset()
        s.launch {
            // tryEmit never suspends, and with DROP_OLDEST it always succeeds, so a slow
            // subscriber to incoming never holds up the transports' own flows.
            merge(mesh.incoming, cloud.incoming).collect { if (seen.process(it, null).accept) _incoming.tryEmit(it) }
        }

        // Recompute mode / peers / statusLine whenever any input transition happens.
        s.launch {
            // All five inputs are StateFlows, which always hold a value, so combine emits a first
            // snapshot right away rather than waiting on each input.
            combine(
                cloud.state,
                mesh.state,
                mesh.peers,
                cloud.peers,
                internetAvailable,
            ) { cloudState, meshState, meshPeers, cloudPeers, internet ->
                Snapshot(cloudState, meshState, meshPeers, cloudPeers, internet)
            }.collect { snap ->
                _mode.value = computeMode(snap)
                _peers.value = mergePeers(snap.meshPeers, snap.cloudPeers)
                _statusLine.value = buildStatusLine(snap)
            }
        }

        // Transports start last, after the collectors and the network callback are set up.
        registerNetworkCallback()
        mesh.start(identity)
        cloud.start(identity)
    }

    override fun stop() {
        // Cleared first; stop is also safe when start never ran, because the callback and the
        // scope are then null.
        started = false
        unregisterNetworkCallback()
        // Each stop is guarded on its own, so a throwing mesh still lets cloud stop and the resets
        // run.
        try { mesh.stop() } catch (t: Throwable) {
            Log.w(TAG, "coordinator: mesh.stop failed", t)
        }
        try { cloud.stop() } catch (t: Throwable) {
            Log.w(TAG, "coordinator: cloud.stop failed", t)
        }
        // Cancelled after both transports have stopped, and before the resets below, so the
        // combine collector does not overwrite the reset values.
        scope?.cancel()
        scope = null
        // Reset to the same values they start with, so a stopped manager looks like one that never
        // started.
        internetAvailable.value = false
        _mode.value = PttMode.NO_LINK
        _peers.value = emptyList()
        _statusLine.value = "stopped"
    }

    /**
     * Dual-emit: send to any transport whose state is [TransportState.READY].
     *
     * Note on mesh: we only emit on mesh if there's at least one connected peer.
     */
    override fun send(packet: PttPacket) {
        if (cloud.state.value == TransportState.READY) {
            cloud.send(packet)
        }
        // Mesh needs READY and at least one peer, the same condition computeMode uses for a mesh
        // link.
        if (mesh.state.value == TransportState.READY && mesh.peers.value.isNotEmpty()) {
            mesh.send(packet)
        }
    }

    /**
     * Mode rule:
     * - Cloud READY → [PttMode.CLOUD].
     * - Else mesh READY and has peers → [PttMode.MESH] if any peer is currently bridged
     *   (`hops > 1`), else [PttMode.DIRECT].
     * - Else → [PttMode.NO_LINK].
     */
    private fun computeMode(snap: Snapshot): PttMode = when {
        snap.cloudState == TransportState.READY -> PttMode.CLOUD
        snap.meshState == TransportState.READY && snap.meshPeers.isNotEmpty() -> {
            // Peer hops [1, 1] give DIRECT; [1, 2] give MESH.
            if (snap.meshPeers.any { it.hops > 1 }) PttMode.MESH else PttMode.DIRECT
        }
        else -> PttMode.NO_LINK
    }

    private fun mergePeers(meshPeers: List<Peer>, cloudPeers: List<Peer>): List<Peer> =
        // Union by userId; mesh entries win when both transports see the same user.
        (cloudPeers.associateBy { it.userId } + meshPeers.associateBy { it.userId }).values.toList()

    private fun buildStatusLine(snap: Snapshot): String {
        val cloudPart = when (snap.cloudState) {
            TransportState.READY -> "cloud: on"
            TransportState.STARTING -> "cloud: connecting…"
            TransportState.ERROR -> "no server configured"
            TransportState.STOPPED -> "cloud: off"
        }
        val meshPart = when {
            snap.meshState == TransportState.READY && snap.meshPeers.isNotEmpty() ->
                "mesh: ${snap.meshPeers.size} nearby"
            // A READY mesh with no peers shows as searching, the same as STARTING.
            snap.meshState == TransportState.READY || snap.meshState == TransportState.STARTING ->
                "searching for peers…"
            snap.meshState == TransportState.ERROR -> "mesh: error"
            else -> "mesh: off"
        }
        return "$cloudPart · $meshPart"
    }

    private fun registerNetworkCallback() {
        try {
            // With no ConnectivityManager no callback is registered, and internetAvailable keeps
            // its current value.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { internetAvailable.value = true }
                override fun onLost(network: Network) { internetAvailable.value = false }
            }
            cm.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (t: Throwable) {
            // If the system refuses, internetAvailable is left as it was.
            Log.w(TAG, "coordinator: registerNetworkCallback failed", t)
        }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so a failed unregister is not tried again on a later stop.
        networkCallback = null
        try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.unregisterNetworkCallback(cb)
        } catch (t: Throwable) {
            Log.w(TAG, "coordinator: unregisterNetworkCallback failed", t)
        }
    }

    private data class Snapshot(
        val cloudState: TransportState,
        val meshState: TransportState,
        val meshPeers: List<Peer>,
        val cloudPeers: List<Peer>,
        val internet: Boolean,
    )

    private companion object {
        const val TAG = "CohortPTT"
    }
}
