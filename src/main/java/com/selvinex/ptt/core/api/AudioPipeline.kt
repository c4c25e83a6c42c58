package com.selvinex.ptt.core.api

/**
 * Audio capture, playback, and tone generation (callers depend on this interface).
 */
interface AudioPipeline {
    /** Start mic capture. Calls [onFrame] with captured PCM chunks. */
    fun startCapture(onFrame: (ByteArray) -> Unit): Boolean
    /** Stop mic capture. */
    fun stopCapture()

    /** Play received audio frame. */
    fun playFrame(senderId: Int, burstId: Int, seq: Int, pcm: ByteArray)
    /** Mark end of a transmission burst. */
    fun endBurst(senderId: Int, burstId: Int)

    /** Play a PTT tone. */
    fun playTone(tone: PttTone)

    fun release()
}
