package com.selvinex.ptt.core.floor

import com.selvinex.ptt.core.api.FloorController
import com.selvinex.ptt.core.api.FloorEvents
import com.selvinex.ptt.core.api.FloorMessage
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.Identity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Floor-arbitration state machine (transport-agnostic): strict priority, Lamport-ordered
 * 250 ms contention window, TAKEN beacons + talker timeout, barge-in, admin revoke, 60 s
 * anti-hog limit.
 *
 * All mutable state is touched only under `synchronized(this)`. Timer coroutines re-check
 * state under that lock after each delay (lock-then-recheck), so a cancel that races a
 * delay expiry can't re-enter send/revoke transitions. Side effects (sendControl,
 * events.*) fire from the coroutine context that reached them.
 */
class FloorControllerImpl(
    private val scope: CoroutineScope,
    private val identity: Identity,
    private val sendControl: (FloorMessage) -> Unit,
    private val events: FloorEvents,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : FloorController {

    private val _state = MutableStateFlow(FloorState.IDLE)
    override val state: StateFlow<FloorState> = _state

    /** Lamport clock, guarded by `synchronized(this)`. */
    private var lamport: Int = 0

    private var myClaim: Claim? = null
    private var remoteTalker: RemoteTalker? = null

    private var windowJob: Job? = null   // contention window, then auto-grant
    private var beaconJob: Job? = null   // TAKEN beacons while talking
    private var warnJob: Job? = null     // 55s warning
    private var limitJob: Job? = null    // 60s anti-hog cutoff

    // -- FloorController --------------------------------------------------------------

    override fun requestFloor() {
        synchronized(this) {
            if (_state.value != FloorState.IDLE) return
            val holder = remoteTalker
            // An expired holder that the sweeper has not cleared yet already counts as free; a
            // strictly higher priority still asks, so the talker can be pre-empted.
            if (holder != null && holder.expiresAtMs > nowMs() && identity.priority <= holder.priority) {
                events.onDenied("busy")
                return
            }
            // Incremented before building the claim, so every new request carries a fresh, higher
            // Lamport value.
            lamport += 1
            val claim = Claim(identity.priority, lamport, identity.userId)
            myClaim = claim
            _state.value = FloorState.PENDING
            sendControl(
                FloorMessage(
                    kind = FloorMessage.Kind.REQUEST,
                    priority = claim.priority,
                    lamport = claim.lamport,
                    subjectId = claim.userId,
                ),
            )
            // Auto-grants after 250 ms unless a DENY, a winning REQUEST or TAKEN, or a release has
            // moved the state off PENDING. That is why the state is rechecked under the lock.
            windowJob = scope.launch {
                delay(CONTENTION_WINDOW_MS)
                synchronized(this@FloorControllerImpl) {
                    if (_state.value == FloorState.PENDING) takeFloorLocked()
                }
            }
        }
    }

    override fun releaseFloor() {
        synchronized(this) {
            when (_state.value) {
                FloorState.TALKING -> {
                    sendControl(
                        FloorMessage(
                            kind = FloorMessage.Kind.RELEASE,
                            priority = identity.priority,
                            lamport = lamport,
                            subjectId = identity.userId,
                        ),
                    )
                    stopTalkingLocked()
                    events.onTalkerChanged(null, null)
                }
                FloorState.PENDING -> {
                    // Cancelling the window keeps the auto-grant from firing after the request is
                    // withdrawn.
                    windowJob?.cancel()
                    windowJob = null
                    myClaim = null
                    _state.value = FloorState.IDLE
                }
                else -> Unit
            }
        }
    }

    override fun onFloorMessage(fromUserId: Int, fromName: String?, msg: FloorMessage) {
        synchronized(this) {
            // Lamport receive rule, applied before dispatch so any reply or later claim is ordered
            // after this message: local 3 and incoming 7 give 8; local 9 and incoming 4 give 10.
            // QUEUE_POS still advances the clock.
            lamport = maxOf(lamport, msg.lamport) + 1
            when (msg.kind) {
                FloorMessage.Kind.REQUEST -> handleRequestLocked(msg)
                // TAKEN: the sender is recorded as the talker; the claim carries the message's fields.
                FloorMessage.Kind.TAKEN -> handleTakenLocked(
                    fromUserId,
                    fromName,
                    Claim(msg.priority, msg.lamport, msg.subjectId),
                )
                FloorMessage.Kind.GRANTED -> {
                    if (msg.subjectId == identity.userId) {
                        // A GRANTED that arrives after a release or a lost contention is ignored.
                        if (_state.value == FloorState.PENDING) takeFloorLocked()
                    } else {
                        // Someone else won; the sender's name applies only if the
                        // sender is the grantee.
                        val grantedName = fromName.takeIf { fromUserId == msg.subjectId }
                        handleTakenLocked(
                            msg.subjectId,
                            grantedName,
                            Claim(msg.priority, msg.lamport, msg.subjectId),
                        )
                    }
                }
                FloorMessage.Kind.DENY ->
                    if (msg.subjectId == identity.userId && _state.value == FloorState.PENDING) {
                        loseContentionLocked("denied")
                    }
                FloorMessage.Kind.REVOKE ->
                    if (msg.subjectId == identity.userId && _state.value == FloorState.TALKING) {
                        stopTalkingLocked()
                        events.onRevoked("revoked")
                    }
                FloorMessage.Kind.RELEASE, FloorMessage.Kind.IDLE ->
                    clearTalkerIfLocked(fromUserId)
                FloorMessage.Kind.QUEUE_POS -> Unit
            }
        }
    }

    override fun onVoiceActivity(fromUserId: Int) {
        synchronized(this) {
            // Voice from this device never counts as a remote talker.
            if (fromUserId == identity.userId) return
            val tracked = remoteTalker
            if (tracked != null && tracked.userId == fromUserId) {
                tracked.expiresAtMs = nowMs() + TALKER_TTL_MS
            } else if (tracked == null) {
                remoteTalker = RemoteTalker(fromUserId, null, nowMs() + TALKER_TTL_MS)
                events.onTalkerChanged(fromUserId, null)
            }
            // else: another user is already tracked as the talker — ignore.
        }
    }

    override fun shutdown() {
        synchronized(this) {
            windowJob?.cancel()
            beaconJob?.cancel()
            warnJob?.cancel()
            limitJob?.cancel()
            sweeperJob.cancel()
            windowJob = null
            beaconJob = null
            warnJob = null
            limitJob = null
        }
    }

    // -- Handlers (all run under synchronized(this)) ----------------------------------

    private fun handleRequestLocked(msg: FloorMessage) {
        when (_state.value) {
            FloorState.TALKING -> {
                // Only strictly higher priority preempts. An equal-priority request is denied even
                // if its Lamport or id would win the tiebreak. GRANTED echoes the requester's own
                // fields, so other peers record the requester as the talker.
                if (msg.priority > identity.priority) {
                    sendControl(
                        FloorMessage(
                            kind = FloorMessage.Kind.GRANTED,
                            priority = msg.priority,
                            lamport = msg.lamport,
                            subjectId = msg.subjectId,
                        ),
                    )
                    stopTalkingLocked()
                    events.onRevoked("preempted")
                } else {
                    sendControl(
                        FloorMessage(
                            kind = FloorMessage.Kind.DENY,
                            priority = msg.priority,
                            lamport = msg.lamport,
                            subjectId = msg.subjectId,
                        ),
                    )
                }
            }
            FloorState.PENDING -> {
                val mine = myClaim ?: return
                // If my claim wins, nothing is sent back. The requester drops out when it applies
                // the same comparison to my REQUEST.
                if (Claim(msg.priority, msg.lamport, msg.subjectId).beats(mine)) {
                    loseContentionLocked("lost contention")
                }
            }
            FloorState.IDLE, FloorState.QUEUED -> Unit
        }
    }

    private fun handleTakenLocked(talkerId: Int, talkerName: String?, theirClaim: Claim) {
        when (_state.value) {
            FloorState.TALKING -> {
                // Two floors must not coexist: the higher-priority claim stands and the
                // deterministic tiebreaker (lower Lamport, then lower user id) decides
                // an equal-priority merge — both sides converge on the same winner.
                val mine = myClaim ?: return
                if (theirClaim.beats(mine)) {
                    stopTalkingLocked()
                    events.onRevoked("merge conflict")
                    recordTalkerLocked(talkerId, talkerName, theirClaim.priority)
                }
                // else: I win — the peer revokes itself on receiving my TAKEN.
            }
            FloorState.PENDING -> {
                // Recorded before the comparison, so the peer's TAKEN refreshes talker tracking
                // whether or not my claim wins.
                recordTalkerLocked(talkerId, talkerName, theirClaim.priority)
                val mine = myClaim ?: return
                if (theirClaim.beats(mine)) loseContentionLocked("lost contention")
            }
            FloorState.IDLE, FloorState.QUEUED -> recordTalkerLocked(talkerId, talkerName, theirClaim.priority)
        }
    }

    // -- State transitions ------------------------------------------------------------

    /** Caller holds `synchronized(this)` with state PENDING. */
    private fun takeFloorLocked() {
        windowJob?.cancel()
        windowJob = null
        // Falls back to a claim built from the current clock only when no claim is held.
        val claim = myClaim ?: Claim(identity.priority, lamport, identity.userId).also { myClaim = it }
        _state.value = FloorState.TALKING
        events.onGranted()
        sendControl(claim.asTakenMessage())
        // The beacon reuses the captured claim, so peers keep comparing the original priority and
        // Lamport rather than the drifting clock. The loop stops when the job is cancelled or the
        // state leaves TALKING.
        beaconJob = scope.launch {
            while (isActive) {
                // TTL 1200 / beacon 500 lets two consecutive beacons go missing before the talker
                // expires. With the 300 ms sweep, a vanished talker clears within about 1.5 s of
                // its last refresh.
                delay(BEACON_INTERVAL_MS)
                synchronized(this@FloorControllerImpl) {
                    if (_state.value == FloorState.TALKING) sendControl(claim.asTakenMessage())
                }
            }
        }
        warnJob = scope.launch {
            delay(WARN_AT_MS)
            synchronized(this@FloorControllerImpl) {
                if (_state.value == FloorState.TALKING) events.onTalkWarning()
            }
        }
        limitJob = scope.launch {
            delay(TALK_LIMIT_MS)
            synchronized(this@FloorControllerImpl) {
                // Because synchronized is inline, return@launch still releases the lock.
                if (_state.value != FloorState.TALKING) return@launch
                // The release carries the current Lamport value, not the value from the original
                // claim.
                sendControl(
                    FloorMessage(
                        kind = FloorMessage.Kind.RELEASE,
                        priority = identity.priority,
                        lamport = lamport,
                        subjectId = identity.userId,
                    ),
                )
                stopTalkingLocked()
                events.onTalkerChanged(null, null)
                events.onRevoked("talk limit")
            }
        }
    }

    /** Caller holds `synchronized(this)`. Cancels beacon/warn/limit, resets to IDLE. */
    private fun stopTalkingLocked() {
        beaconJob?.cancel()
        warnJob?.cancel()
        limitJob?.cancel()
        beaconJob = null
        warnJob = null
        limitJob = null
        myClaim = null
        // Only this device's floor is reset. Any tracked remote talker is left as it is.
        _state.value = FloorState.IDLE
    }

    /** Caller holds `synchronized(this)`. */
    private fun loseContentionLocked(reason: String) {
        windowJob?.cancel()
        windowJob = null
        myClaim = null
        _state.value = FloorState.IDLE
        events.onDenied(reason)
    }

    /** Caller holds `synchronized(this)`. Dedups: same talker re-anchors, never re-fires. */
    private fun recordTalkerLocked(userId: Int, name: String?, priority: Int) {
        val expires = nowMs() + TALKER_TTL_MS
        val tracked = remoteTalker
        if (tracked != null && tracked.userId == userId) {
            tracked.expiresAtMs = expires
            // A known name is never overwritten; only a missing one is filled in.
            if (tracked.name == null && name != null) tracked.name = name
        } else {
            remoteTalker = RemoteTalker(userId, name, expires, priority)
            events.onTalkerChanged(userId, name)
        }
    }

    /** Caller holds `synchronized(this)`. */
    private fun clearTalkerIfLocked(fromUserId: Int) {
        val tracked = remoteTalker ?: return
        if (tracked.userId == fromUserId) {
            remoteTalker = null
            events.onTalkerChanged(null, null)
        }
    }

    /** TAKEN always describes the speaker's own claim: receivers read `subjectId` as the talker. */
    private fun Claim.asTakenMessage() =
        FloorMessage(
            kind = FloorMessage.Kind.TAKEN,
            priority = priority,
            lamport = lamport,
            subjectId = userId,
        )

    /** A floor claim's total order: priority desc, Lamport asc, user id asc (deterministic). */
    private data class Claim(val priority: Int, val lamport: Int, val userId: Int) {
        // Strict total order, so two distinct claims never both beat each other and identical
        // claims beat neither. Priority wins first: (3, 9, 1) beats (2, 1, 1). At equal priority
        // the lower Lamport wins: (2, 4, 9) beats (2, 5, 1). Only then the lower id: (2, 5, 3)
        // beats (2, 5, 9).
        fun beats(other: Claim): Boolean = when {
            priority != other.priority -> priority > other.priority
            lamport != other.lamport -> lamport < other.lamport
            else -> userId < other.userId
        }
    }

    private class RemoteTalker(val userId: Int, var name: String?, var expiresAtMs: Long, val priority: Int = 0)

    /** Sweeps a vanished talker (TTL lapsed with no beacon) back to idle. */
    private val sweeperJob: Job = scope.launch {
        /**
         * Started at construction and stopped only by shutdown. Expiry uses <=, so a talker whose
         * deadline equals now is cleared.
         */
        while (isActive) {
            delay(SWEEP_INTERVAL_MS)
            synchronized(this@FloorControllerImpl) {
                val tracked = remoteTalker
                if (tracked != null && tracked.expiresAtMs <= nowMs()) {
                    remoteTalker = null
                    events.onTalkerChanged(null, null)
                }
            }
        }
    }

    private companion object {
        const val CONTENTION_WINDOW_MS = 250L
        const val BEACON_INTERVAL_MS = 500L
        const val SWEEP_INTERVAL_MS = 300L
        /**
         * The warning fires 5 s before the 60 s cutoff.
         */
        const val WARN_AT_MS = 55_000L
        const val TALK_LIMIT_MS = 60_000L
        const val TALKER_TTL_MS = 1_200L
    }
}
