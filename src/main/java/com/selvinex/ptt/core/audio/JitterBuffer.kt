package com.selvinex.ptt.core.audio

import com.selvinex.ptt.core.api.PttConstants
import java.util.TreeMap

/**
 * Sequence-ordered playout buffer with per-sender burst state. Pure (no Android deps);
 * callers feed it frames and take out one mixed frame per poll.
 *
 * Policy:
 *  - HOLD: a burst primes once it buffers [PRIME_FRAMES] frames, or after
 *    [PRIME_TIMEOUT_MS] since its first frame. Primed bursts contribute every poll.
 *  - REORDER: frames are released in seq order, one burst per sender; a new burstId
 *    replaces the sender's previous burst.
 *  - CONCEAL: a missing frame is replaced by the last frame played, attenuated, for at
 *    most [MAX_CONCEAL] frames in a row; after that silence is played.
 *  - BOUND: a burst with no frames for [BURST_TIMEOUT_MS] is declared ended; ended bursts
 *    release what they hold without waiting for gaps. Frames behind the burst's next
 *    sequence number are dropped as too late.
 */
class JitterBuffer(private val clock: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        /** Implicit burst end when no frame arrives for this long. */
        const val BURST_TIMEOUT_MS = 1_000L

        /** Max wait for a burst to prime before it plays with fewer frames. */
        const val PRIME_TIMEOUT_MS = 120L

        private const val PRIME_FRAMES = 3

        /** Consecutive conceal substitutions allowed per gap. */
        const val MAX_CONCEAL = 2

        /**
         * Per-burst buffer cap. Enforced inside offer() so memory stays bounded even if
         * poll() stalls; the oldest frames are dropped first.
         */
        private const val MAX_PENDING = 10

        /** Gain applied to concealed frames. */
        const val ATTENUATION = 0.3
    }

    // Guards bursts and every Burst field; offer and poll may run on different threads.
    private val lock = Any()

    /** senderId → its current burst. */
    private val bursts = HashMap<Int, Burst>()

    /** One frame of mixed PCM, or null if nothing is active / all bursts are still holding. */
    fun poll(): ByteArray? = synchronized(lock) {
        if (bursts.isEmpty()) return null
        val now = clock()
        var mix: ArrayList<ByteArray>? = null
        var finished: ArrayList<Int>? = null
        for ((senderId, burst) in bursts) {
            // Silence past the timeout ends the burst; marking it primed lets held frames flush
            // instead of waiting.
            if (!burst.ended && now - burst.lastFrameAtMs >= BURST_TIMEOUT_MS) {
                burst.ended = true
                burst.primed = true // flush whatever was held
            }
            if (!burst.primed) {
                val primedByCount = burst.frames.size >= PRIME_FRAMES
                val primedByTimeout = now - burst.firstFrameAtMs >= PRIME_TIMEOUT_MS
                // A holding burst contributes nothing this poll, not even silence.
                if (!primedByCount && !primedByTimeout) continue
                burst.primed = true
            }
            pullFrom(burst)?.let {
                (mix ?: ArrayList<ByteArray>(1).also { list -> mix = list }).add(it)
            }
            if (burst.ended && burst.frames.isEmpty()) {
                (finished ?: ArrayList<Int>(1).also { list -> finished = list }).add(senderId)
            }
        }
        // Removal waits until after the loop so the map is not modified while it is iterated.
        finished?.forEach { bursts.remove(it) }
        val contributions = mix ?: return null
        return when (contributions.size) {
            // Returns the array passed to offer, not a copy.
            1 -> contributions[0] // single contributor: no copy
            else -> mix(contributions)
        }
    }

    /**
     * Buffer a frame for playout. A different burstId replaces the sender's current burst;
     * frames behind the burst's next sequence number are dropped as too late, and the
     * buffer is capped at [MAX_PENDING] frames.
     */
    fun offer(senderId: Int, burstId: Int, seq: Int, pcm: ByteArray) = synchronized(lock) {
        val now = clock()
        // Any other burstId starts a new Burst, discarding the frames held by the previous one.
        val burst = bursts[senderId]
            ?.takeIf { it.burstId == burstId }
            ?: Burst(burstId, firstFrameAtMs = now).also { bursts[senderId] = it }
        // Refreshed even when the frame is dropped as late, which keeps the burst from timing out.
        burst.lastFrameAtMs = now
        // A repeated seq still ahead of playout overwrites the held frame.
        if (seq >= burst.nextSeq) {
            burst.frames[seq] = pcm
            // Bound the backlog (see [MAX_PENDING]); after dropping, skip ahead to the
            // oldest frame still held.
            var dropped = false
            while (burst.frames.size > MAX_PENDING) {
                burst.frames.pollFirstEntry()
                dropped = true
            }
            // E.g. with nextSeq 5 and frames 5..15 held (11), seq 5 is dropped and playout resumes
            // at 6.
            if (dropped) burst.nextSeq = maxOf(burst.nextSeq, burst.frames.firstKey())
        }
    }

    /** Burst completed: mark it ended so it releases what it holds. */
    fun endBurst(senderId: Int, burstId: Int) {
        synchronized(lock) {
            val burst = bursts[senderId] ?: return
            // An end for a burst that was already replaced is ignored.
            if (burst.burstId != burstId) return
            burst.ended = true
            burst.primed = true
            // Nothing left to release, so the burst is removed at once.
            if (burst.frames.isEmpty()) bursts.remove(senderId)
        }
    }

    fun hasActiveBursts(): Boolean = synchronized(lock) { bursts.isNotEmpty() }

    fun clear() = synchronized(lock) { bursts.clear() }

    /**
     * Next frame for [burst]. The frame at the next sequence number plays if present.
     * Otherwise: with nothing buffered, a live burst conceals up to [MAX_CONCEAL] frames and
     * then holds; an ended burst plays its oldest buffered frame and resumes after it; a live
     * burst with a gap skips the missing frame, concealing it or playing silence.
     */
    private fun pullFrom(burst: Burst): ByteArray? {
        // The conceal count resets on every real frame, so each gap gets its own MAX_CONCEAL
        // budget.
        burst.frames.remove(burst.nextSeq)?.let { frame ->
            burst.nextSeq++
            burst.lastPlayed = frame
            burst.concealCount = 0
            return frame
        }
        when {
            burst.frames.isEmpty() -> {
                if (burst.ended) return null // ended burst with nothing left
                val last = burst.lastPlayed ?: return null // nothing played yet: hold in place
                // After the budget the burst holds and contributes nothing until a frame arrives.
                if (burst.concealCount >= MAX_CONCEAL) return null
                // Concealing here leaves nextSeq as is, so the expected frame still plays if it
                // arrives late.
                burst.concealCount++
                return attenuate(last)
            }
            burst.ended -> {
                val (seq, frame) = burst.frames.pollFirstEntry() ?: return null
                burst.nextSeq = seq + 1 // hole before this frame is lost for good: resume here
                burst.lastPlayed = frame
                burst.concealCount = 0
                return frame
            }
            else -> {
                val last = burst.lastPlayed
                // One sequence number per poll: with nextSeq 10 and only 13 held, polls give
                // conceal, conceal, silence, then frame 13.
                burst.nextSeq++ // skip the missing frame
                if (last == null || burst.concealCount >= MAX_CONCEAL) {
                    // 640 bytes is 320 zero 16-bit samples, whatever size the real frames have.
                    return ByteArray(PttConstants.PCM_FRAME_BYTES) // silence
                }
                burst.concealCount++
                return attenuate(last)
            }
        }
    }

    private fun attenuate(pcm: ByteArray): ByteArray {
        val out = ByteArray(pcm.size)
        var i = 0
        while (i + 1 < pcm.size) {
            // Little-endian signed 16-bit: the low byte is masked, the high byte keeps its sign.
            val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort()
            // Truncates toward zero, e.g. 1000 becomes 300 and -1001 becomes -300. An odd trailing
            // byte stays 0.
            val scaled = (sample * ATTENUATION).toInt()
            out[i] = (scaled and 0xFF).toByte()
            out[i + 1] = ((scaled shr 8) and 0xFF).toByte()
            i += 2
        }
        return out
    }

    private fun mix(frames: List<ByteArray>): ByteArray {
        // Output takes the longest frame's size; shorter frames add only where they have samples.
        val out = ByteArray(frames.maxOf { it.size })
        var i = 0
        while (i + 1 < out.size) {
            var sum = 0
            for (frame in frames) {
                if (i + 1 < frame.size) {
                    sum += ((frame[i].toInt() and 0xFF) or (frame[i + 1].toInt() shl 8)).toShort()
                }
            }
            // Clamped rather than wrapped, e.g. 20000 + 20000 gives 32767 instead of a negative
            // sample.
            val clamped = sum.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[i] = (clamped and 0xFF).toByte()
            out[i + 1] = ((clamped shr 8) and 0xFF).toByte()
            i += 2
        }
        return out
    }

    private class Burst(val burstId: Int, val firstFrameAtMs: Long) {
        val frames = TreeMap<Int, ByteArray>()
        var nextSeq = 0
        var primed = false
        var lastFrameAtMs: Long = firstFrameAtMs
        var ended = false
        var lastPlayed: ByteArray? = null
        var concealCount = 0
    }
}
