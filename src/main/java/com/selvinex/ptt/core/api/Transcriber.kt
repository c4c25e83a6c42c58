package com.selvinex.ptt.core.api

/**
 * Speech-to-text for incoming audio. Lifecycle mirrors a receive burst:
 *
 *   [onBurstStart] → [onAudioFrame]* → [onBurstEnd]
 *
 * [burstKey] is an opaque handle identifying the burst.
 */
interface Transcriber {
    /** A receive burst began. */
    fun onBurstStart(burstKey: String, senderId: Int)

    /** A decoded PCM frame of the open burst ([burstKey]). */
    fun onAudioFrame(burstKey: String, pcm: ByteArray)

    /** The burst ended. */
    fun onBurstEnd(burstKey: String)

    /** Release the transcriber and its state. */
    fun release()
}
