/*
 * Captures microphone audio in fixed-size PCM frames on its own thread and passes a copy of each
 * frame to a callback. Received frames go into a jitter buffer, and a second thread pulls one
 * frame per frame time from it into a stream AudioTrack. Tones run on a single worker thread that
 * keeps its own track open. The lock guards the start and end of the capture and playout threads.
 * Both loops notice a stop by re-reading shared fields, not by being interrupted.
 */
package com.selvinex.ptt.core.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.selvinex.ptt.core.api.AudioPipeline
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttTone
import com.selvinex.ptt.ui.AudioRouter
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max

/**
 * The device's [AudioPipeline]: AudioRecord capture in [PttConstants.PCM_FRAME_BYTES] frames on the
 * saved mic, AudioTrack playout fed from a [JitterBuffer] once per frame, and [ToneSynth] cues.
 */
class AudioPipelineImpl(private val context: Context) : AudioPipeline {

    private val jitter = JitterBuffer()
    private val lock = Any()

    /**
     * Volatile because the capture thread reads it on every frame without the lock, while
     * startCapture and stopCapture swap it under the lock.
     */
    @Volatile private var onFrame: ((ByteArray) -> Unit)? = null
    /**
     * The capture loop runs only while this still points at its own recorder, so clearing it is
     * how capture stops.
     */
    @Volatile private var record: AudioRecord? = null
    private var captureThread: Thread? = null
    private var playoutThread: Thread? = null
    private var toneTrack: AudioTrack? = null
    /**
     * Only tasks on this single thread touch toneTrack, so the tone track needs no lock and tones
     * play one after another.
     */
    private val toneWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "CohortPTT-Tones").apply { isDaemon = true } }

    @SuppressLint("MissingPermission")
    override fun startCapture(onFrame: (ByteArray) -> Unit): Boolean = synchronized(lock) {
        // One capture serves VOX and transmission: a second start only takes over the callback.
        this.onFrame = onFrame
        if (record != null) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        // max() keeps the buffer at least four frames long, even when the reported minimum is
        // smaller or is a negative error code.
        val minBuf = AudioRecord.getMinBufferSize(PttConstants.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, PttConstants.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minBuf, PttConstants.PCM_FRAME_BYTES * 4),
            )
        } catch (t: Exception) {
            Log.w(TAG, "audio: AudioRecord failed", t)
            return false
        }
        // A recorder that failed to initialize is released at once, and capture reports failure.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        val micType = AudioRouter.selectedInputType(context)
        // A saved type of zero or below leaves input routing to the system. A type with no
        // matching device present also sets no preference.
        if (micType > 0) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type == micType }?.let { r.setPreferredDevice(it) }
        }
        r.startRecording()
        // record is assigned before the thread starts, so the loop's first record === r check
        // holds.
        record = r
        captureThread = Thread({ captureLoop(r) }, "CohortPTT-Capture").apply { start() }
        true
    }

    private fun captureLoop(r: AudioRecord) {
        val buf = ByteArray(PttConstants.PCM_FRAME_BYTES)
        while (record === r) {
            var off = 0
            // Short reads are stitched together: each read asks only for the bytes still missing
            // from the frame. The loop also stops early once capture is stopped.
            while (off < buf.size && record === r) {
                val n = r.read(buf, off, buf.size - off)
                // A negative read is an error code and ends the capture thread.
                if (n < 0) return
                off += n
            }
            // A frame cut short by a stop is dropped. A full frame is copied because buf is
            // refilled on the next round.
            if (off == buf.size) onFrame?.invoke(buf.copyOf())
        }
    }

    override fun stopCapture() {
        // State is taken out under the lock, but the thread is joined outside it, so a concurrent
        // startCapture is not held up by the wait.
        val (r, t) = synchronized(lock) {
            val pair = record to captureThread
            record = null
            captureThread = null
            onFrame = null
            pair
        }
        // The join is skipped when stop is called from the capture thread itself, through the
        // frame callback, so the thread never waits on itself. Otherwise the wait is capped at one
        // second.
        if (t != Thread.currentThread()) t?.join(1_000)
        // A failing stop() does not skip release().
        r?.run { runCatching { stop() }; release() }
    }

    override fun playFrame(senderId: Int, burstId: Int, seq: Int, pcm: ByteArray) {
        jitter.offer(senderId, burstId, seq, pcm)
        // This check and the loop's own exit both run under the lock. A frame arriving as the loop
        // ends therefore either finds the old thread still running or finds null and starts a new
        // one.
        synchronized(lock) {
            if (playoutThread == null) playoutThread = Thread(::playoutLoop, "CohortPTT-Playout").apply { start() }
        }
    }

    override fun endBurst(senderId: Int, burstId: Int) = jitter.endBurst(senderId, burstId)

    private fun playoutLoop() {
        AudioRouter.apply(context)
        val track = newTrack()
        track.play()
        try {
            // next is an absolute deadline moved one frame time per round, so time spent writing
            // does not add up as drift. If a round took 5 ms of a 20 ms frame, the sleep is 15 ms.
            // A late round does not sleep and so catches up.
            var next = System.nanoTime()
            while (true) {
                synchronized(lock) {
                    if (!jitter.hasActiveBursts()) { playoutThread = null; return }
                }
                // When no frame is due, the round writes nothing but still waits a frame time.
                jitter.poll()?.let { track.write(it, 0, it.size) }
                next += PttConstants.FRAME_MS * 1_000_000L
                val waitMs = (next - System.nanoTime()) / 1_000_000L
                if (waitMs > 0) Thread.sleep(waitMs)
            }
        } finally {
            runCatching { track.stop() }
            track.release()
        }
    }

    override fun playTone(tone: PttTone) {
        try {
            toneWorker.execute {
                // The tone track is made on first use and left playing. write blocks until the
                // samples fit in the buffer, so queued tones play in order.
                val track = toneTrack ?: newTrack().also { it.play(); toneTrack = it }
                val pcm = ToneSynth.pcm(tone)
                track.write(pcm, 0, pcm.size)
            }
        } catch (_: RejectedExecutionException) {
            // Released: a packet still in flight gets no tone.
        }
    }

    private fun newTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(PttConstants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(PttConstants.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minBuf, PttConstants.PCM_FRAME_BYTES * 4))
            .build()
    }

    override fun release() {
        stopCapture()
        jitter.clear()
        // Queued before shutdown, so tones already submitted finish before the track is released.
        // Any later playTone is rejected.
        toneWorker.execute { toneTrack?.release(); toneTrack = null }
        toneWorker.shutdown()
    }

    private companion object {
        const val TAG = "CohortPTT"
    }
}
