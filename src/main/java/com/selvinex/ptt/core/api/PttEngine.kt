package com.selvinex.ptt.core.api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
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
import kotlinx.coroutines.flow.combine

/**
 * Facade over floor control + transport + audio that a UI uses directly.
 */
class PttEngine(
    private val audio: AudioPipeline,
    private val coordinator: TransportCoordinator,
    private val sink: EventSink? = null,
    private val transcriber: Transcriber? = null,
    floorFactory: (send: (FloorMessage) -> Unit, events: FloorEvents) -> FloorController,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val running = MutableStateFlow(false)
    private val talker = MutableStateFlow<Pair<Int, String?>?>(null) // userId to displayName
    private val controlSeq = AtomicInteger(PttConstants.sessionSeed(10))
    private val frameSeq = AtomicInteger(0)
    private val preBuffer = ConcurrentLinkedQueue<ByteArray>()
    private val live = AtomicBoolean(false)
    private val capturing = AtomicBoolean(false)

    private var identity: Identity? = null
    /**
     * Zero means no grant has been recorded for the current burst.
     */
    @Volatile private var grantedAtMs: Long = 0L
    @Volatile private var fileTransfer: AttachmentTransfer? = null

    fun attachFileTransfer(transfer: AttachmentTransfer) {
        fileTransfer = transfer
    }

    // Crude level meter: RMS of each captured/played PCM16 frame, normalized to 0..1.
    // UI samples it to render a level bar or a localized description.
    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel

    private fun publishLevel(pcm: ByteArray) {
        // Linear scale clamped to 0..1. An RMS of 4500 gives 0.5, and anything at or above 9000
        // shows as full.
        _audioLevel.value = (rmsOf(pcm) / LEVEL_FULL_SCALE_RMS).toFloat().coerceIn(0f, 1f)
    }

    // Inbound bursts in progress, and peer names learned from presence, chat and the peer list.
    private val inboundBursts = ConcurrentHashMap<Int, Pair<Int, Long>>() // senderId → (burstId, startedAt)
    private val nameCache = ConcurrentHashMap<Int, String>()            // senderId → displayName

    /**
     * The name cache wins over the peer list, since it also holds names from presence and chat.
     */
    private fun nameOf(userId: Int): String? = nameCache[userId]
        ?: coordinator.peers.value.firstOrNull { it.userId == userId }?.displayName

    private val floor: FloorController = floorFactory(::sendFloorMessage, FloorEventsImpl())

    private val _state = MutableStateFlow(EngineState())
    val state: StateFlow<EngineState> = _state

    // Text chat in (someone's message addressed to us, or a channel broadcast) →
    // sink + incoming tone. Outbound is recorded by the sender itself as `outgoing`
    // and added to the list without a server echo.
    private val _chatMessages = MutableSharedFlow<ChatMessage>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val chatMessages: SharedFlow<ChatMessage> = _chatMessages

    fun start(identity: Identity) {
        // Identity is set before running flips to true, so the state emitted for that change
        // already carries it.
        this.identity = identity
        coordinator.start(identity)
        running.value = true
    }

    fun stop() {
        // The floor is released and any end marker is sent while the transport is still up.
        pttUp()
        coordinator.stop()
        running.value = false
    }

    fun shutdown() { // end of app life cycle, release everything
        // The coroutines are cancelled last, after the floor and audio are released.
        stop()
        floor.shutdown()
        audio.release()
        scope.cancel()
    }

    fun pttDown() {
        if (!running.value) return
        // Already transmitting or waiting for the floor: a second press does nothing.
        if (capturing.get()) return
        // Each press gets a new burst id and restarts frame numbering. After the GRANT, the first
        // sent frame therefore has seq 1.
        burstId.updateAndGet { (it + 1) and 0xFFFF }
        frameSeq.set(0)
        preBuffer.clear()
        live.set(false)
        // Start the microphone before the floor request so frames captured before the GRANT are buffered.
        val opened = audio.startCapture(::routeFrame)
        // On failure, capturing stays false and no floor request is made, so a later press can try
        // again.
        if (!opened) { audio.playTone(PttTone.ERROR); return }
        capturing.set(true)
        floor.requestFloor()
    }

    // Single capture callback: transmitting takes precedence over VOX monitoring.
    private fun routeFrame(pcm: ByteArray) {
        if (capturing.get()) onCapturedFrame(pcm)
        else if (voxState == VoxState.MONITORING) onVoxMonitorFrame(pcm)
    }

    var voxEnabled: Boolean
        get() = voxState != VoxState.OFF
        set(value) {
            // Setting the current value again is a no-op.
            if (value == (voxState != VoxState.OFF)) return
            if (value) {
                voxState = VoxState.SUSPENDED
                maybeStartVoxMonitor()
            } else {
                val previous = voxState
                voxState = VoxState.OFF
                voxPreroll.clear()
                // One capture serves both VOX and transmission. It is stopped only if it was
                // monitoring and no transmission is using it.
                if (previous == VoxState.MONITORING && !capturing.get()) audio.stopCapture()
            }
        }

    private enum class VoxState { OFF, MONITORING, TRIGGERED, SUSPENDED }

    @Volatile private var voxState = VoxState.OFF
    private val voxPreroll = ConcurrentLinkedQueue<ByteArray>()
    @Volatile private var voxSpeechRun = 0
    @Volatile private var voxSilenceRun = 0

    init {
        scope.launch {
            combine(
                running,
                coordinator.mode,
                floor.state,
                talker,
                coordinator.peers,
                coordinator.statusLine,
            ) { values ->
                val isOn = values[0] as Boolean
                val mode = values[1] as PttMode
                val fs = values[2] as FloorState
                @Suppress("UNCHECKED_CAST")
                val talk = values[3] as Pair<Int, String?>?
                @Suppress("UNCHECKED_CAST")
                val peers = values[4] as List<Peer>
                val status = values[5] as String
                val me = identity
                EngineState(
                    running = isOn,
                    identity = me,
                    mode = mode,
                    floor = fs,
                    talkerName = talk?.let { it.second ?: nameOf(it.first) ?: "#${it.first}" },
                    talkerIsSelf = talk != null && talk.first == me?.userId,
                    peers = peers,
                    statusLine = status,
                )
            }.collect { _state.value = it }
        }
        scope.launch {
            coordinator.incoming.collect { onPacket(it) }
        }
        // Tone on a real link change; the first value and a lost link are silent.
        scope.launch {
            var last: PttMode? = null
            coordinator.mode.collect { mode ->
                if (last != null && mode != last && mode != PttMode.NO_LINK) audio.playTone(PttTone.MODE_CHANGE)
                last = mode
            }
        }
        scope.launch {
            coordinator.peers.collect { peers ->
                peers.forEach { nameCache[it.userId] = it.displayName }
            }
        }
    }

    private fun maybeStartVoxMonitor() {
        // OFF and TRIGGERED are ignored. A delayed resume that fires after VOX was switched off,
        // or after a new burst began, does nothing.
        if (voxState != VoxState.SUSPENDED && voxState != VoxState.MONITORING) return
        // The microphone is busy with a transmission, and routeFrame already favours it.
        if (capturing.get()) return
        if (talker.value != null) return
        voxSpeechRun = 0
        voxSilenceRun = 0
        voxPreroll.clear()
        // If the microphone cannot be opened, the state stays SUSPENDED until the next
        // talker-clear retries.
        voxState = if (audio.startCapture(::routeFrame)) VoxState.MONITORING else VoxState.SUSPENDED
    }

    private fun onVoxMonitorFrame(pcm: ByteArray) {
        voxPreroll.add(pcm)
        // Only the newest 12 frames are kept as preroll.
        while (voxPreroll.size > VOX_PREROLL_FRAMES) voxPreroll.poll()
        // Speech needs 3 consecutive frames at RMS 1500 or more. Any quieter frame resets the run.
        if (rmsOf(pcm) >= VOX_TRIGGER_RMS) {
            voxSpeechRun++
            if (voxSpeechRun >= VOX_TRIGGER_FRAMES) triggerVoxTransmit()
        } else {
            voxSpeechRun = 0
        }
    }

    private fun triggerVoxTransmit() {
        // VOX never competes while anyone holds the floor.
        if (capturing.get() || talker.value != null) return
        if (!running.value) return
        voxState = VoxState.TRIGGERED
        burstId.updateAndGet { (it + 1) and 0xFFFF }
        frameSeq.set(0)
        preBuffer.clear()
        // The preroll frames, including the ones that crossed the trigger level, become the head
        // of the pre-grant buffer. They are sent once the floor is granted.
        preBuffer.addAll(voxPreroll)
        voxPreroll.clear()
        voxSilenceRun = 0
        live.set(false)
        capturing.set(true)
        floor.requestFloor()
    }

    private fun voxTrackSilence(pcm: ByteArray) {
        if (voxState != VoxState.TRIGGERED) return
        // The silence level of 900 sits below the 1500 trigger. Levels in between neither start a
        // burst nor count toward ending one.
        if (rmsOf(pcm) < VOX_SILENCE_RMS) {
            voxSilenceRun++
            if (voxSilenceRun >= VOX_SILENCE_FRAMES) {
                voxSilenceRun = 0
                // pttUp runs in a coroutine, not inside the capture callback that detected the
                // silence.
                scope.launch {
                    pttUp()
                    voxState = VoxState.SUSPENDED
                    delay(VOX_RESUME_DELAY_MS)
                    maybeStartVoxMonitor()
                }
            }
        } else {
            voxSilenceRun = 0
        }
    }

    /** RMS of PCM16 little-endian. Empty frame -> 0. */
    private fun rmsOf(pcm: ByteArray): Double {
        var sum = 0.0
        var i = 0
        while (i + 1 < pcm.size) {
            // Sign-extends the little-endian pair: the high byte keeps its sign and the low byte
            // is masked. For example, 0x00, 0x80 gives -32768, and 0xFF, 0x7F gives 32767.
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt()
            sum += s.toDouble() * s
            i += 2
        }
        // An odd trailing byte is skipped by both the loop and this divisor, so it never skews the
        // result.
        val count = pcm.size / 2
        return if (count == 0) 0.0 else kotlin.math.sqrt(sum / count)
    }

    fun pttUp() {
        if (!capturing.get()) {
            // Not transmitting: released before the GRANT arrived, so withdraw a pending or queued request.
            if (floor.state.value == FloorState.PENDING || floor.state.value == FloorState.QUEUED) {
                floor.releaseFloor()
            }
            return
        }
        capturing.set(false)
        // The capture that VOX monitoring shares stays open for it.
        if (voxState != VoxState.MONITORING) audio.stopCapture()
        // The end-of-burst marker goes out only if the floor was granted. It takes the next
        // sequence number and carries an empty payload.
        if (live.getAndSet(false)) {
            identity?.let {
                coordinator.send(PttPacket.audio(it, burstId.get(), frameSeq.incrementAndGet(), ByteArray(0), endOfBurst = true))
                val bKey = "${it.userId}-${burstId.get()}"
                transcriber?.onBurstEnd(bKey)
                val start = grantedAtMs
                // A zero start means no grant time was recorded, so no burst is reported.
                if (start > 0) {
                    sink?.onVoiceBurst(it.userId, it.displayName, System.currentTimeMillis() - start, true, start, bKey)
                }
            }
        }
        grantedAtMs = 0L
        preBuffer.clear()
        _audioLevel.value = 0f
        floor.releaseFloor()
    }

    // Send a text message to a peer (targetId) or to the channel (targetId=0).
    fun sendChat(text: String, targetId: Int = 0) {
        val id = identity ?: return
        val trimmed = text.trim()
        // Blank messages are neither sent nor recorded.
        if (trimmed.isEmpty()) return
        val msg = ChatMessage(id.channelId, id.userId, id.displayName, targetId, trimmed, System.currentTimeMillis(), outgoing = true)
        coordinator.send(PttPacket.chat(id, controlSeq.incrementAndGet(), ChatPayload(targetId, id.displayName, trimmed)))
        sink?.onChat(msg)
        _chatMessages.tryEmit(msg)
    }

    private fun onCapturedFrame(pcm: ByteArray) {
        val id = identity ?: return
        // Under the buffer's lock, so a live frame never goes out ahead of the buffered ones that
        // onGranted drains.
        synchronized(preBuffer) {
            if (live.get()) {
                coordinator.send(PttPacket.audio(id, burstId.get(), frameSeq.incrementAndGet(), pcm))
                transcriber?.onAudioFrame("${id.userId}-${burstId.get()}", pcm)
                publishLevel(pcm)
            } else {
                preBuffer.add(pcm)
                // Floor not yet granted: bound the pre-grant buffer so a stuck grant can't grow it
                // without limit.
                while (preBuffer.size > PttConstants.PREBUFFER_MAX_FRAMES) preBuffer.poll()
            }
        }
        voxTrackSilence(pcm)
    }


    private fun onPacket(p: PttPacket) {
        val id = identity ?: return
        if (p.channelId != id.channelId) return

        // Ignore our own packets looped back to us.
        if (p.senderId == id.userId) return

        when (p.type) {
            PttPacket.TYPE_AUDIO -> {
                // Tell floor control that this sender is talking.
                floor.onVoiceActivity(p.senderId)
                val bKey = "${p.senderId}-${p.burstId}"
                if (p.endOfBurst) {
                    audio.endBurst(p.senderId, p.burstId)
                    audio.playTone(PttTone.ROGER)
                    finishInboundBurst(p.senderId, p.burstId)
                    _audioLevel.value = 0f
                } else if (p.payload.isNotEmpty()) {
                    val state = inboundBursts[p.senderId]
                    // A new burst id without a prior end marker closes the previous burst first,
                    // so the sink still gets one record per burst.
                    if (state == null || state.first != p.burstId) {
                        state?.let { finishInboundBurst(p.senderId, it.first) }
                        inboundBursts[p.senderId] = p.burstId to System.currentTimeMillis()
                        transcriber?.onBurstStart(bKey, p.senderId)
                    }
                    audio.playFrame(p.senderId, p.burstId, p.seq, p.payload)
                    transcriber?.onAudioFrame(bKey, p.payload)
                    publishLevel(p.payload)
                }
            }
            PttPacket.TYPE_FLOOR -> FloorMessage.decode(p.payload)?.let { fm ->
                floor.onFloorMessage(p.senderId, nameOf(p.senderId), fm)
            }
            PttPacket.TYPE_PRESENCE -> {
                val presence = PresenceMessage.decode(p.payload)
                if (presence.displayName.isNotBlank()) nameCache[p.senderId] = presence.displayName
            }
            PttPacket.TYPE_CHAT -> {
                val payload = ChatPayload.decode(p.payload) ?: return
                if (payload.senderName.isNotBlank()) nameCache[p.senderId] = payload.senderName
                // The sender's name is cached before this filter, so it is learned even from
                // messages addressed to someone else.
                if (payload.targetId != 0 && payload.targetId != id.userId) return // another channel participant's message, not addressed to me
                val from = payload.senderName.ifBlank { "#${p.senderId}" }
                val msg = ChatMessage(p.channelId, p.senderId, from, payload.targetId, payload.text, System.currentTimeMillis(), outgoing = false, attachment = payload.attachment)
                sink?.onChat(msg)
                _chatMessages.tryEmit(msg)
                audio.playTone(PttTone.INCOMING)
            }
            PttPacket.TYPE_FILE -> fileTransfer?.onFilePacket(p)
        }
    }

    private fun finishInboundBurst(senderId: Int, burstIdDone: Int) {
        val state = inboundBursts.remove(senderId) ?: return
        // An end marker for an older burst leaves a newer tracked burst in place. If burst 5 is
        // tracked, an end marker for 4 reinserts 5 and reports nothing.
        if (state.first != burstIdDone && state.first > burstIdDone) {
            inboundBursts[senderId] = state
            return
        }
        val bKey = "$senderId-${state.first}"
        transcriber?.onBurstEnd(bKey)
        val from = nameOf(senderId) ?: "#$senderId"
        sink?.onVoiceBurst(senderId, from, System.currentTimeMillis() - state.second, false, state.second, bKey)
    }

    private fun sendFloorMessage(m: FloorMessage) {
        val id = identity ?: return
        coordinator.send(PttPacket.floor(id, controlSeq.incrementAndGet(), m))
    }

    /**
     * After losing the floor (deny or revoke) during a VOX burst, wait [VOX_DENY_COOLDOWN_MS]
     * before monitoring again.
     */
    private fun voxCooldownAfterLoss() {
        if (voxState != VoxState.TRIGGERED) return
        voxState = VoxState.SUSPENDED
        scope.launch {
            delay(VOX_DENY_COOLDOWN_MS)
            maybeStartVoxMonitor()
        }
    }

    private inner class FloorEventsImpl : FloorEvents {
        override fun onGranted() {
            val id = identity ?: return
            audio.playTone(PttTone.GRANT)
            synchronized(preBuffer) {
                live.set(true)
                grantedAtMs = System.currentTimeMillis()
                talker.value = id.userId to id.displayName
                val bKey = "${id.userId}-${burstId.get()}"
                transcriber?.onBurstStart(bKey, id.userId)
                // The buffered frames are drained oldest first, each with the next sequence number of
                // this burst.
                while (true) {
                    val frame = preBuffer.poll() ?: break
                    coordinator.send(PttPacket.audio(id, burstId.get(), frameSeq.incrementAndGet(), frame))
                    transcriber?.onAudioFrame(bKey, frame)
                }
            }
        }

        override fun onDenied(reason: String?) {
            audio.playTone(PttTone.DENY)
            capturing.set(false)
            live.set(false)
            // The request failed: release the microphone, unless VOX monitoring shares it.
            if (voxState != VoxState.MONITORING) audio.stopCapture()
            preBuffer.clear()
            voxCooldownAfterLoss()
        }

        override fun onRevoked(reason: String?) {
            audio.playTone(PttTone.DENY)
            // The floor was taken away: the burst ends as a release ends it (end marker, history,
            // buffered frames dropped so they are not sent with the next GRANT).
            pttUp()
            voxCooldownAfterLoss()
        }

        override fun onTalkWarning() { audio.playTone(PttTone.TALK_WARN) }
        override fun onTalkerChanged(userId: Int?, displayName: String?) {
            val me = identity
            if (userId == null) {
                talker.value = null
                // Restart VOX monitoring after a burst ends.
                if (voxState == VoxState.SUSPENDED) {
                    scope.launch { delay(VOX_RESUME_DELAY_MS); maybeStartVoxMonitor() }
                }
            } else {
                talker.value = userId to (displayName ?: nameOf(userId))
                if (me != null && userId != me.userId) {
                    audio.playTone(PttTone.INCOMING)
                    // Stop monitoring instantly so we never compete for the floor, then rearm
                    // after VOX_RESUME_DELAY_MS once the foreign talker ends.
                    if (voxState == VoxState.MONITORING) {
                        voxState = VoxState.SUSPENDED
                        // The microphone stays open if we are transmitting.
                        if (!capturing.get()) audio.stopCapture()
                    }
                }
            }
        }
    }

    private companion object {
        const val VOX_TRIGGER_RMS = 1500.0
        const val VOX_SILENCE_RMS = 900.0
        const val LEVEL_FULL_SCALE_RMS = 9000.0
        const val VOX_PREROLL_FRAMES = 12
        const val VOX_TRIGGER_FRAMES = 3
        const val VOX_SILENCE_FRAMES = 75
        const val VOX_RESUME_DELAY_MS = 700L
        const val VOX_DENY_COOLDOWN_MS = 2000L

        /**
         * Runs on from one session to the next and starts from the clock in seconds, so a burst
         * never takes a recent one's id: peers tell bursts apart by its low byte, and both ends key
         * a burst's history row and recording by its 16 bits.
         */
        val burstId = AtomicInteger(PttConstants.sessionSeed(1_000))
    }
}
