package com.selvinex.ptt.core.audio

import com.selvinex.ptt.core.api.Transcriber

/**
 * Fans one tap call out to several [Transcriber]s. Null children are skipped. Children run in
 * argument order; an exception from one skips the children after it.
 */
class CompositeTap(private vararg val taps: Transcriber?) : Transcriber {

    override fun onBurstStart(burstKey: String, senderId: Int) {
        for (tap in taps) tap?.onBurstStart(burstKey, senderId)
    }

    override fun onAudioFrame(burstKey: String, pcm: ByteArray) {
        // Every child gets the same array instance.
        for (tap in taps) tap?.onAudioFrame(burstKey, pcm)
    }

    override fun onBurstEnd(burstKey: String) {
        for (tap in taps) tap?.onBurstEnd(burstKey)
    }

    override fun release() {
        for (tap in taps) tap?.release()
    }
}
