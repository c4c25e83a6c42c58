package com.selvinex.ptt.core.api

/** Protocol constants. */
object PttConstants {
    const val SAMPLE_RATE = 16_000
    const val FRAME_MS = 20
    /**
     * 16000 / (1000 / 20) = 320; FRAME_MS must divide 1000 exactly or integer division skews this.
     */
    const val SAMPLES_PER_FRAME = SAMPLE_RATE / (1000 / FRAME_MS)  // 320
    const val PCM_FRAME_BYTES = SAMPLES_PER_FRAME * 2              // 640

    const val JITTER_PRIME_FRAMES = 3          // ~60 ms
    const val JITTER_MAX_FRAMES = 10           // ~200 ms
    const val PREBUFFER_MAX_FRAMES = 100       // ~2 s prebuffer cap

    const val VOICE_TTL = 3
    const val CONTROL_TTL = 6

    const val MEDIA_INACTIVITY_MS = 5_000L

    // Floor-request retry count and interval.
    const val FLOOR_REQUEST_RETRIES = 3
    const val FLOOR_REQUEST_RETRY_MS = 300L

    // Talk time limit, with a warning shortly before it.
    const val TALK_LIMIT_MS = 60_000L
    /**
     * With the 60 s limit, the warning comes at 55 s.
     */
    const val TALK_WARN_BEFORE_MS = 5_000L

    // Floor-taken beacon cadence and expiry.
    const val FLOOR_TAKEN_BEACON_MS = 500L
    /**
     * Outlasts two missed 500 ms beacons; a third miss lets it expire.
     */
    const val FLOOR_TAKEN_TTL_MS = 1_200L

    const val NEARBY_SERVICE_ID = "com.selvinex.ptt"

    /**
     * A session counter's first value: the clock in [unitMs] steps, within the 16 bits the wire
     * carries, so a new session does not repeat the numbers peers still remember from the last one.
     */
    fun sessionSeed(unitMs: Long): Int = (System.currentTimeMillis() / unitMs).toInt() and 0xFFFF
}
