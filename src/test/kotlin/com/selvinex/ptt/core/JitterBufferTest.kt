/*
 * Drives JitterBuffer with a clock that reads the mutable now field. frame fills 640 bytes with
 * 16-bit little-endian samples that all equal level, low byte first and then level shr 8. poll
 * decodes the first sample of a polled frame back to a signed level, so each test compares lists
 * of levels, with null where nothing plays.
 */
package com.selvinex.ptt.core

import com.selvinex.ptt.core.audio.JitterBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JitterBufferTest {
    private var now = 0L
    private val buffer = JitterBuffer { now }

    private fun frame(level: Int) = ByteArray(640) { i -> (if (i % 2 == 0) level else level shr 8).toByte() }

    /** First sample of the polled frame, null when nothing plays. */
    private fun poll(): Int? = buffer.poll()?.let { ((it[0].toInt() and 0xFF) or (it[1].toInt() shl 8)).toShort().toInt() }

    /**
     * With only seq 2 and 0 held the buffer stays quiet; the third frame lets all three play in
     * seq order, not arrival order.
     */
    @Test fun framesPlayInSeqOrderOnceThreeAreHeld() {
        buffer.offer(7, 1, 2, frame(300))
        buffer.offer(7, 1, 0, frame(100))
        assertNull(poll())
        buffer.offer(7, 1, 1, frame(200))
        assertEquals(listOf(100, 200, 300), List(3) { poll() })
    }

    /**
     * After seq 0 to 2 play at 1,000, seqs 3 and 4 are missing and are filled at 300, seq 5 is
     * silence at 0, and seq 6 plays at 2,000.
     */
    @Test fun gapIsConcealedAttenuatedThenSilent() {
        for (seq in 0..2) buffer.offer(7, 1, seq, frame(1000))
        buffer.offer(7, 1, 6, frame(2000))
        assertEquals(listOf(1000, 1000, 1000, 300, 300, 0, 2000), List(7) { poll() })
    }

    /**
     * Once the burst has ended, seq 2 follows seq 0 at once with no concealment for the missing
     * seq 1, and the next poll finds nothing.
     */
    @Test fun endedBurstFlushesPastItsGapsThenIsGone() {
        buffer.offer(7, 1, 0, frame(100))
        buffer.offer(7, 1, 2, frame(300))
        buffer.endBurst(7, 1)
        assertEquals(listOf(100, 300, null), List(3) { poll() })
        assertFalse(buffer.hasActiveBursts())
    }

    /**
     * The boundaries are exact: one millisecond before PRIME_TIMEOUT_MS nothing plays, and at it
     * the lone frame plays. At BURST_TIMEOUT_MS with no new frames the burst is dropped.
     */
    @Test fun loneFramePlaysAfterPrimeTimeoutAndSilentBurstEnds() {
        buffer.offer(7, 1, 0, frame(100))
        now = JitterBuffer.PRIME_TIMEOUT_MS - 1
        assertNull(poll())
        now = JitterBuffer.PRIME_TIMEOUT_MS
        assertEquals(100, poll())
        assertTrue(buffer.hasActiveBursts())
        now = JitterBuffer.BURST_TIMEOUT_MS
        assertNull(poll())
        assertFalse(buffer.hasActiveBursts())
    }
}
