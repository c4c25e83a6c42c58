/*
 * Runs a many-to-many mesh over Nearby Connections: start() advertises and discovers at once, each
 * discovered endpoint is dialled through tryConnect, and connection results fill the shared
 * endpoint maps from which the peer list is published. Incoming byte payloads are decoded and
 * handed to the relay; accepted packets are emitted on incoming, and if the relay asks, a packet
 * is re-sent to every other connected endpoint after the relay's delay. A coroutine scope created
 * in start() runs retries, forwards, reconnect checks and a watchdog, and stop() cancels that
 * scope and clears every map. The state goes from STOPPED to STARTING, then to READY once both
 * radios report running, or to ERROR when a radio fails during startup.
 */
package com.selvinex.ptt.core.transport

import android.content.Context
import android.util.Log
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.PacketRelay
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.Transport
import com.selvinex.ptt.core.api.TransportKind
import com.selvinex.ptt.core.api.TransportState
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// PROTOCOL: Google Nearby Connections, strategy P2P_CLUSTER (many-to-many —
// the mesh). Every device advertises AND discovers at once.
//
// BOUNDARIES: this class only transports opaque PttPacket bytes — it never
// parses, decrypts or renders them.
//
// ENDPOINT-NAME SCHEME: an endpoint's advertised name is exactly
// "<displayName>#<userId>". This lets us key peers by integer userId without an
// extra handshake message. parsePeer() splits at the LAST '#' so a handle
// containing '#' still parses.
//
// Relay is fully delegated to PacketRelay; this class only moves bytes and
// publishes state.

/**
 * Google Nearby Connections in **P2P_CLUSTER**. Each device both advertises and
 * discovers; control + audio are opaque bytes.
 *
 * Boundaries: transport only — bytes in/out + peers/state. Relay decisions come
 * from [PacketRelay].
 */
class NearbyMeshTransport(
    private val context: Context,
    private val relay: PacketRelay,
) : Transport {

    override val kind: TransportKind = TransportKind.MESH

    /**
     * Checked by the watchdog loop, retries, reconnect timers and tryConnect, so all of them stop
     * acting once stop() clears it.
     */
    @Volatile internal var started = false
    /**
     * Null before start() and after stop(); every use goes through scope?.launch, so work
     * triggered while stopped is never scheduled.
     */
    private var scope: CoroutineScope? = null

    // Whether startAdvertising has succeeded (or reported it was already running).
    @Volatile private var advertising = false

    /**
     * Both this flag and advertising must be true before onRadioStarted moves the state to READY;
     * restartDiscovery clears it while discovery is down.
     */
    @Volatile private var discovering = false

    private val _state = MutableStateFlow(TransportState.STOPPED)
    override val state: StateFlow<TransportState> = _state

    // DROP_OLDEST + replay=0: must never block the Nearby callback thread; bounded
    // so a burst can't grow without limit.
    private val _incoming =
        MutableSharedFlow<PttPacket>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Replay is zero, so packets emitted while no collector is attached are not kept for later
     * subscribers.
     */
    override val incoming: SharedFlow<PttPacket> = _incoming

    /**
     * Built only from peersByEndpoint, so an endpoint that connected with an unparseable name
     * still receives traffic but never appears here.
     */
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    override val peers: StateFlow<List<Peer>> = _peers

    /**
     * Created on first use rather than at construction.
     */
    private val client by lazy { Nearby.getConnectionsClient(context) }

    // Set in start(); read everywhere endpoint names are produced.
    private var localEndpointName: String = ""

    // endpointId -> connection established.
    internal val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
    // endpointId -> parsed Peer, published on connect.
    private val peersByEndpoint = ConcurrentHashMap<String, Peer>()
    // endpointId -> raw name from onConnectionInitiated, held until onConnectionResult.
    private val pendingNames = ConcurrentHashMap<String, String>()
    // endpointId -> when our (re)connection attempt started. Present = handshake
    // in flight. Stops the connection-storm.
    private val connecting = ConcurrentHashMap<String, Long>()
    // endpointId -> requestConnection attempts since the endpoint was last found.
    private val connectAttempts = ConcurrentHashMap<String, Int>()

    /**
     * Attached to each link through acceptConnection, so it receives payloads from every endpoint
     * this device accepted.
     */
    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (payload.type != Payload.Type.BYTES) return
            val bytes = payload.asBytes() ?: return
            // Payloads that do not decode are dropped without logging.
            val packet = PttPacket.decode(bytes) ?: return
            // The sender's endpointId goes to the relay together with the packet, and its single
            // decision covers both local delivery and forwarding.
            val decision = relay.process(packet, endpointId)
            if (decision.accept) {
                // tryEmit never suspends the callback thread; once 256 packets are waiting, the
                // oldest one is discarded.
                _incoming.tryEmit(packet)
            }
            decision.relay?.let { fwd ->
                // excludeEndpoint stops the immediate bounce-back to the sender.
                scope?.launch {
                    delay(decision.relayDelayMs)
                    // The relay's packet is re-encoded rather than reusing the received bytes, so
                    // any changes the relay makes are what gets forwarded.
                    sendToAllExcept(excludeEndpoint = endpointId, bytes = fwd.encode())
                }
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            // BYTES payloads complete atomically; no chunk bookkeeping needed.
        }
    }

    private val connectionCallback = object : ConnectionLifecycleCallback() {
        // Runs both for links another device requests and for this device's own requestConnection
        // calls.
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // The name is parsed once the endpoint is CONNECTED (onConnectionResult).
            pendingNames[endpointId] = info.endpointName
            // putIfAbsent keeps the timestamp tryConnect already stored for our own dial; for an
            // inbound request it claims the slot, so tryConnect does not dial the same endpoint at
            // the same time.
            connecting.putIfAbsent(endpointId, System.currentTimeMillis())
            // Every initiated connection is accepted; the remote identity comes only from the name
            // held in pendingNames.
            client.acceptConnection(endpointId, payloadCallback)
                .addOnFailureListener { t -> Log.w(TAG, "mesh: acceptConnection($endpointId) failed", t) }
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // The slot is freed first so that a retry scheduled below can claim it again in
            // tryConnect.
            connecting.remove(endpointId)
            when (result.status.statusCode) {
                ConnectionsStatusCodes.STATUS_OK,
                ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT,
                -> {
                    // Marked connected even if its name fails to parse, so it still receives sends
                    // and forwards.
                    connectedEndpoints.add(endpointId)
                    val raw = pendingNames.remove(endpointId)
                    // For example, a raw name "Ana#42" yields displayName "Ana" and userId 42,
                    // keyed by this endpointId.
                    val peer = parsePeer(raw, endpointId)
                    if (peer != null) {
                        peersByEndpoint[endpointId] = peer
                    } else {
                        Log.w(TAG, "mesh: connected endpoint $endpointId has malformed name '$raw'")
                    }
                    publishPeers()
                    Log.i(TAG, "mesh: connected to $endpointId (${peer?.displayName ?: "unknown"})")
                }
                else -> {
                    pendingNames.remove(endpointId)
                    Log.d(TAG, "mesh: connection to $endpointId failed: ${result.status.statusCode}")
                    // A failure on either side spends one attempt from this endpoint's retry
                    // budget.
                    scheduleRetry(endpointId)
                }
            }
        }

        override fun onDisconnected(endpointId: String) {
            connectedEndpoints.remove(endpointId)
            peersByEndpoint.remove(endpointId)
            pendingNames.remove(endpointId)
            connecting.remove(endpointId)
            publishPeers()
            Log.i(TAG, "mesh: disconnected from $endpointId")
            // If that was our last link, restart discovery after a short pause.
            // Only when nothing remains connected: a partial drop must not disturb
            // live links.
            scope?.launch {
                // The 2-second pause gives other links or a quick reconnection time to arrive
                // before the mesh is judged empty.
                delay(2_000)
                if (started && connectedEndpoints.isEmpty()) {
                    restartDiscovery()
                }
            }
        }
    }

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Name/userId parsing is deferred to onConnectionResult (see connectionCallback).
            if (info.serviceId != PttConstants.NEARBY_SERVICE_ID) return
            connectAttempts.remove(endpointId) // fresh sighting -> fresh retry budget
            // tryConnect skips the dial if the endpoint is already connected or a handshake is
            // already in flight.
            tryConnect(endpointId)
        }

        override fun onEndpointLost(endpointId: String) {
            // Clear the handshake slot and attempt count so a rediscovery starts fresh.
            connecting.remove(endpointId)
            connectAttempts.remove(endpointId)
        }
    }

    override fun start(identity: Identity) {
        // A second start is ignored, so restarting with a new identity needs stop() first.
        if (started) {
            Log.w(TAG, "mesh: start() while already started; ignoring")
            return
        }
        started = true
        // Cleared so that READY for this session needs both radios to report again.
        advertising = false
        discovering = false
        // Per-session relay state is cleared for each new start.
        relay.reset()
        // For displayName "Ana" and userId 42 this gives "Ana#42", which parsePeer on the remote
        // device splits back apart.
        localEndpointName = "${identity.displayName}$NAME_SEPARATOR${identity.userId}"
        // The SupervisorJob keeps one failing coroutine, such as a retry, from cancelling its
        // siblings, including the watchdog.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        _state.value = TransportState.STARTING

        // Both roles are started at once.
        val advertisingOptions = AdvertisingOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER)
            .setConnectionType(2)
            .build()
        // Results arrive later in listeners; advertising and discovery both call onRadioStarted,
        // and whichever one finishes last moves the state to READY.
        client.startAdvertising(
            /* name = */ localEndpointName,
            /* serviceId = */ PttConstants.NEARBY_SERVICE_ID,
            /* connectionLifecycleCallback = */ connectionCallback,
            /* options = */ advertisingOptions,
        ).addOnSuccessListener {
            advertising = true
            onRadioStarted()
        }.addOnFailureListener { t ->
            // STATUS_ALREADY_ADVERTISING(8001): treat it as running.
            if (statusCodeOf(t) == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING) {
                advertising = true
                onRadioStarted()
            } else {
                Log.e(TAG, "mesh: startAdvertising failed", t)
                // An advertising failure sets ERROR whatever the current state, while a discovery
                // failure does so only during STARTING.
                _state.value = TransportState.ERROR
            }
        }

        startDiscoveryInternal()

        // Watchdog: every interval, reap stale handshakes and, while there are no
        // peers, restart discovery.
        scope?.launch {
            // The loop also ends when stop() cancels the scope during the delay.
            while (started) {
                delay(WATCHDOG_INTERVAL_MS)
                if (!started) break
                // Reap handshakes that outlived any plausible onConnectionResult.
                // Without it a peer stuck "connecting" would hold its slot forever.
                val now = System.currentTimeMillis()
                // With a handshake stamped at 0 ms, the sweep at 10 000 ms keeps it (10 000 is not
                // above 20 000) and the sweep at 30 000 ms removes it, so tryConnect can claim the
                // endpoint again.
                connecting.entries.removeIf { (endpointId, startedAt) ->
                    val stale = now - startedAt > HANDSHAKE_STALE_MS
                    if (stale) Log.d(TAG, "mesh: clearing stale handshake with $endpointId")
                    stale
                }
                // Requires advertising, so after an advertising failure the watchdog never
                // restarts discovery.
                if (connectedEndpoints.isEmpty() && advertising) {
                    Log.i(TAG, "mesh: no peers — restarting discovery")
                    restartDiscovery()
                }
            }
        }
    }

    /** Issue startDiscovery; "already discovering" counts as running. */
    private fun startDiscoveryInternal() {
        val discoveryOptions = DiscoveryOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER)
            .build()
        // Uses the same service ID that onEndpointFound checks.
        client.startDiscovery(PttConstants.NEARBY_SERVICE_ID, discoveryCallback, discoveryOptions)
            .addOnSuccessListener {
                discovering = true
                onRadioStarted()
            }
            .addOnFailureListener { t ->
                if (statusCodeOf(t) == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING) {
                    discovering = true
                    onRadioStarted()
                } else {
                    Log.e(TAG, "mesh: startDiscovery failed", t)
                    // A failure during a later restart leaves the state as it is, even though
                    // discovering stays false.
                    if (_state.value == TransportState.STARTING) _state.value = TransportState.ERROR
                }
            }
    }

    /** Stop discovery, wait a short gap, then re-issue it if still started. */
    private suspend fun restartDiscovery() {
        try {
            client.stopDiscovery()
        } catch (t: Throwable) {
            // A failed stop is only logged; the restart still goes ahead.
            Log.w(TAG, "mesh: stopDiscovery failed", t)
        }
        discovering = false
        delay(DISCOVERY_RESTART_GAP_MS)
        // started is checked again because stop() may have run during the 500 ms gap.
        if (started) startDiscoveryInternal()
    }

    override fun stop() {
        // Cleared first so that callbacks and coroutines checking it stop acting while teardown
        // runs.
        started = false
        try {
            client.stopAllEndpoints()
            client.stopAdvertising()
            client.stopDiscovery()
        } catch (t: Throwable) {
            Log.w(TAG, "mesh: error while stopping Nearby", t) // best-effort teardown
        }
        advertising = false
        discovering = false
        // Local bookkeeping is cleared whether or not the Nearby calls above succeeded.
        connectedEndpoints.clear()
        peersByEndpoint.clear()
        pendingNames.clear()
        connecting.clear()
        connectAttempts.clear()
        _peers.value = emptyList()
        // Cancelling the scope drops pending retries, forwards, reconnect checks and the watchdog.
        scope?.cancel()
        scope = null
        _state.value = TransportState.STOPPED
    }

    override fun send(packet: PttPacket) {
        try {
            // Registered before sending so the relay can recognise the packet when a neighbour
            // forwards it back.
            relay.registerLocal(packet) // dedup: never process our own packet when it echoes back
            // A null exclusion sends to every connected endpoint.
            sendToAllExcept(excludeEndpoint = null, bytes = packet.encode())
        } catch (t: Throwable) {
            Log.w(TAG, "mesh: send failed", t) // never throw on send
        }
    }

    private fun sendToAllExcept(excludeEndpoint: String?, bytes: ByteArray) {
        // Filters a snapshot of the concurrent set; with no other connected endpoint nothing is
        // sent, and the packet is dropped without notice.
        val targets = connectedEndpoints.filter { it != excludeEndpoint }
        if (targets.isEmpty()) return
        // One call carries the payload to all targets; a failure is only logged and never retried
        // here.
        client.sendPayload(targets, Payload.fromBytes(bytes))
            .addOnFailureListener { t -> Log.w(TAG, "mesh: sendPayload failed", t) }
    }

    /** Claim the handshake slot ATOMICALLY then dial. putIfAbsent makes exactly one
     *  concurrent caller win, so both a discovery event and a retry timer can
     *  call this without ever issuing two requests for one endpoint at once. */
    private fun tryConnect(endpointId: String) {
        if (!started || endpointId in connectedEndpoints) return
        if (connecting.putIfAbsent(endpointId, System.currentTimeMillis()) != null) return
        // Only a failed request is handled here; on success the handshake continues in
        // connectionCallback, whose onConnectionResult frees the slot.
        client.requestConnection(localEndpointName, endpointId, connectionCallback)
            .addOnFailureListener { t ->
                connecting.remove(endpointId)
                when (statusCodeOf(t)) {
                    // We dialled and found ourselves already linked: no retry.
                    ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT -> {
                        // Counted as connected without a Peer entry, so the published peer list
                        // does not change.
                        connectedEndpoints.add(endpointId)
                        publishPeers()
                    }
                    else -> {
                        Log.d(TAG, "mesh: requestConnection($endpointId) failed (${statusCodeOf(t)}); will retry")
                        scheduleRetry(endpointId)
                    }
                }
            }
    }

    /** Bounded retry: backs off (2s per attempt, capped at 10s) and after
     *  MAX_CONNECT_ATTEMPTS gives up quietly until the endpoint is found again. */
    private fun scheduleRetry(endpointId: String) {
        if (!started) return
        // merge returns the updated count: the first failure gives 1, the next 2, and so on.
        val attempt = connectAttempts.merge(endpointId, 1) { a, b -> a + b } ?: 1
        if (attempt > MAX_CONNECT_ATTEMPTS) {
            connectAttempts.remove(endpointId)
            return
        }
        scope?.launch {
            // Delays grow as 2 s, 4 s, 6 s, 8 s, 10 s, then 12 s capped to 10 s; on the seventh
            // failure the counter is removed instead, so a later failure starts again at 1.
            delay((RETRY_STEP_MS * attempt).coerceAtMost(RETRY_MAX_MS))
            tryConnect(endpointId)
        }
    }

    private fun onRadioStarted() {
        // Moves only from STARTING, so an ERROR or READY state is never overwritten here.
        if (advertising && discovering && started && _state.value == TransportState.STARTING) {
            _state.value = TransportState.READY
        }
    }

    private fun publishPeers() {
        // Replaces the whole list so the StateFlow sees a new value; collectors are not notified
        // if the new list equals the old one.
        _peers.value = peersByEndpoint.values.toList()
    }

    /** Expected wire format: "displayName#userId", split at the last NAME_SEPARATOR. */
    private fun parsePeer(endpointName: String?, endpointId: String): Peer? {
        if (endpointName.isNullOrBlank()) return null
        val sep = endpointName.lastIndexOf(NAME_SEPARATOR)
        // sep<=0 -> no displayName before it; sep==lastIndex -> nothing after the separator.
        if (sep <= 0 || sep == endpointName.lastIndex) return null
        val displayName = endpointName.substring(0, sep)
        val userIdPart = endpointName.substring(sep + 1)
        // A non-numeric or out-of-range id gives null; "A#b#7" parses to displayName "A#b" and
        // userId 7.
        val userId = userIdPart.toIntOrNull() ?: return null
        return Peer(
            userId,
            displayName,
            endpointId,
            1,
            System.currentTimeMillis(),
        )
    }

    /**
     * Any exception other than ApiException gives null, which matches no status constant, so
     * callers fall into their generic failure branch.
     */
    private fun statusCodeOf(t: Exception): Int? = (t as? ApiException)?.statusCode

    private companion object {
        const val TAG = "CohortPTT"
        /** Separator in the "displayName#userId" endpoint name. */
        const val NAME_SEPARATOR = '#'
        /** Back-off step per failed attempt before re-dialling. */
        const val RETRY_STEP_MS = 2_000L
        /**
         * Upper bound on the back-off delay in scheduleRetry.
         */
        const val RETRY_MAX_MS = 10_000L
        /** Retry budget until the endpoint is found again. */
        const val MAX_CONNECT_ATTEMPTS = 6
        /** Watchdog sweep interval. */
        const val WATCHDOG_INTERVAL_MS = 10_000L
        /** Age after which a handshake that never reached onConnectionResult is
         *  treated as dead. */
        const val HANDSHAKE_STALE_MS = 20_000L
        /** Quiet gap between teardown and re-issue of discovery. */
        const val DISCOVERY_RESTART_GAP_MS = 500L
    }
}
