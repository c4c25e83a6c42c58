package com.selvinex.ptt.core.transport

import android.content.Context
import android.util.Log
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.api.PresenceMessage
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.Transport
import com.selvinex.ptt.core.api.TransportKind
import com.selvinex.ptt.core.api.TransportState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Transport that exchanges encoded [PttPacket]s with a relay server over a single
 * WebSocket as binary frames.
 *
 * Resilience:
 *  - A dropped connection is retried with exponential backoff between
 *    [BACKOFF_MIN_MS] and [BACKOFF_MAX_MS].
 *  - close()/send() swallow throws, so a socket that drops mid-PTT reconnects
 *    instead of crashing the process.
 */
class CloudTransport(
    private val context: Context,
    private val serverUrl: String,
) : Transport {

    override val kind = TransportKind.CLOUD

    private val _state = MutableStateFlow(TransportState.STOPPED)
    override val state: StateFlow<TransportState> = _state

    /**
     * With no replay, subscribers only receive packets emitted after they start collecting.
     */
    private val _incoming = MutableSharedFlow<PttPacket>(
        replay = 0, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val incoming: SharedFlow<PttPacket> = _incoming

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    override val peers: StateFlow<List<Peer>> = _peers

    // senderId -> (displayName, lastSeenEpochMs), fed by received presence packets.
    private val roster = ConcurrentHashMap<Int, Pair<String, Long>>()

    private var scope: CoroutineScope? = null
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var identity: Identity? = null
    @Volatile private var started = false

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Cellular/WiFi drop WebSocket links when they idle; OkHttp will ping to
            // detect a dead connection and then surface the failure so we reconnect.
            .pingInterval(PING_INTERVAL_S, TimeUnit.SECONDS)
            .build()
    }

    @Volatile private var reconnectScheduled = false
    @Volatile private var backoffMs = BACKOFF_MIN_MS

    override fun start(identity: Identity) {
        if (started) return
        this.identity = identity
        // started stays false, so a later start() can retry. The identity is still stored.
        if (serverUrl.isBlank()) {
            _state.value = TransportState.ERROR
            return
        }
        started = true
        backoffMs = BACKOFF_MIN_MS
        // SupervisorJob keeps one failed child coroutine from cancelling the reconnect or presence
        // coroutines.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        connect()
    }

    override fun stop() {
        started = false
        try { webSocket?.close(NORMAL_CLOSE, "stop") } catch (t: Throwable) { Log.w(TAG, "cloud: error closing websocket", t) }
        webSocket = null
        // Cancelling the scope also stops the presence loop and any pending reconnect delay.
        scope?.cancel()
        scope = null
        // A pending reconnect was cancelled with the scope, so clear its flag for the next start.
        reconnectScheduled = false
        roster.clear()
        _peers.value = emptyList()
        _state.value = TransportState.STOPPED
    }

    override fun send(packet: PttPacket) {
        // Packets are dropped while not connected.
        if (_state.value != TransportState.READY) return
        try {
            webSocket?.send(packet.encode().toByteString())
        } catch (t: Throwable) {
            Log.w(TAG, "cloud: send failed", t)
        }
    }

    private val presenceSeq = AtomicInteger(PttConstants.sessionSeed(10))

    private fun connect() {
        if (!started) return
        _state.value = TransportState.STARTING
        try {
            val request = Request.Builder().url(serverUrl).build()
            webSocket = httpClient.newWebSocket(request, listener)
        } catch (t: Throwable) {
            Log.w(TAG, "cloud: connect failed", t)
            scheduleReconnect()
        }
    }

    /** Schedule a single reconnect after the current backoff, then grow it. */
    private fun scheduleReconnect() {
        if (!started || reconnectScheduled) return
        reconnectScheduled = true
        val delayMs = backoffMs
        // The delay doubles each time and is capped. Successive failures wait 1s, 2s, 4s, 8s, 16s,
        // then 30s from then on.
        backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS)
        // stop() may have nulled the scope already; clearing the flag here lets a later start()
        // schedule reconnects again.
        val s = scope ?: run { reconnectScheduled = false; return }
        // The flag is cleared before connect(), so a connect() that throws can schedule the next
        // attempt.
        s.launch { delay(delayMs); reconnectScheduled = false; connect() }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The handshake can finish after stop(), so a socket that opens late is closed instead
            // of going READY.
            if (!started) { webSocket.close(NORMAL_CLOSE, "stopped"); return }
            backoffMs = BACKOFF_MIN_MS // a good connection resets the backoff
            _state.value = TransportState.READY
            // Announce ourselves so peers see us online.
            identity?.let { webSocket.send(PttPacket.presence(it, presenceSeq.incrementAndGet()).encode().toByteString()) }
            // Keep-alive: re-announce presence on an interval while connected.
            scope?.launch {
                // The loop ends once the state leaves READY or a reconnect replaces this socket,
                // and the next onOpen starts a new one. Send failures are ignored here.
                while (started && _state.value == TransportState.READY && this@CloudTransport.webSocket === webSocket) {
                    delay(PRESENCE_INTERVAL_MS)
                    val id = identity
                    if (id != null) {
                        try { webSocket.send(PttPacket.presence(id, presenceSeq.incrementAndGet()).encode().toByteString()) }
                        catch (_: Throwable) {} // dead socket: onFailure/onClosed will reconnect
                        // Age out stale roster entries; publishRoster otherwise only runs when a
                        // presence packet is received.
                        pruneRoster()
                    }
                }
            }
            Log.i(TAG, "cloud: connected to $serverUrl")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val packet = PttPacket.decode(bytes.toByteArray()) ?: return
            if (packet.type == PttPacket.TYPE_PRESENCE) {
                val name = PresenceMessage.decode(packet.payload).displayName
                roster[packet.senderId] = name to System.currentTimeMillis()
                publishRoster()
            }
            // tryEmit never suspends the OkHttp thread. Once 256 packets are buffered, the oldest
            // is discarded. Presence packets are forwarded as well.
            _incoming.tryEmit(packet)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the close completes the handshake so onClosed fires, and that path schedules
            // the reconnect.
            webSocket.close(NORMAL_CLOSE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!started) return
            // Leaving READY makes send() drop packets and stops the presence loop until onOpen
            // runs again.
            _state.value = TransportState.STARTING
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!started) return // we closed it deliberately
            Log.w(TAG, "cloud: websocket failure (${t.message}); reconnecting in ${backoffMs} ms")
            _state.value = TransportState.STARTING
            scheduleReconnect()
        }
    }

    private fun publishRoster() {
        val now = System.currentTimeMillis()
        _peers.value = roster.map { (id, v) -> Peer(id, v.first, null, 1, v.second) }
        // Only stale entries are removed, so the roster can stay above 512 if every peer is still
        // fresh.
        if (roster.size > 512) pruneRoster(now)
    }
    /** Drop stale roster entries and re-publish so aged-out names disappear. */
    private fun pruneRoster(now: Long = System.currentTimeMillis()) {
        var removed = false
        // Entries are dropped when not seen for over 90s, which is three missed 30s presence
        // intervals.
        roster.entries.removeAll { (now - it.value.second > ROSTER_STALE_MS).also { rm -> if (rm) removed = true } }
        // This recursion ends because publishRoster only prunes again above 512 entries, and each
        // recursion needs at least one removal.
        if (removed) publishRoster()
    }

    private companion object {
        const val TAG = "CohortPTT"
        const val NORMAL_CLOSE = 1000
        const val PING_INTERVAL_S = 20L
        const val BACKOFF_MIN_MS = 1_000L
        const val BACKOFF_MAX_MS = 30_000L
        const val PRESENCE_INTERVAL_MS = 30_000L
        const val ROSTER_STALE_MS = 90_000L
    }
}
