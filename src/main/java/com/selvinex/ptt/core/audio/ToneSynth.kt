/*
 * Renders every PttTone once, when the object is first used, into 16 kHz mono 16-bit little-endian
 * PCM that pcm and durationMs then only look up. Each tone is a sequence of segments (sine,
 * square, slide or silence) held as doubles within ±0.35. Every non-silent segment is faded at
 * both ends, and encode joins the segments into one byte array.
 */
package com.selvinex.ptt.core.audio

import com.selvinex.ptt.core.api.PttTone
import kotlin.math.PI
import kotlin.math.sin

/**
 * Synthesizes the short half-duplex tone vocabulary ([PttTone]) as 16 kHz PCM once, in
 * memory. Each tone segment gets a brief end fade to avoid clicks.
 */
object ToneSynth {
    private const val SAMPLE_RATE = 16000
    private const val AMPLITUDE = 0.35
    private const val FADE_MS = 5

    /**
     * associateWith calls render for every enum entry during object initialization, so the first
     * access pays the whole synthesis cost.
     */
    private val cache: Map<PttTone, ByteArray> = PttTone.entries.associateWith(::render)

    /** Pre-rendered 16 kHz s16le PCM for [tone]. */
    fun pcm(tone: PttTone): ByteArray = cache.getValue(tone)

    /** Duration of [tone] in milliseconds. */
    fun durationMs(tone: PttTone): Int = pcm(tone).size * 1000 / (SAMPLE_RATE * 2)

    private fun render(tone: PttTone): ByteArray = when (tone) {
        // For example, 60 ms plus 80 ms gives 960 + 1280 = 2240 samples, which is 4480 bytes, so
        // durationMs reports 140.
        PttTone.GRANT -> encode(sine(660.0, 60), sine(880.0, 80))
        PttTone.DENY -> encode(square(220.0, 180))
        PttTone.ROGER -> encode(sine(880.0, 50), silence(20), sine(660.0, 70))
        PttTone.INCOMING -> encode(sine(990.0, 40))
        PttTone.MODE_CHANGE -> encode(slide(523.0, 784.0, 120))
        PttTone.TALK_WARN -> encode(sine(440.0, 60), silence(40), sine(440.0, 60))
        PttTone.ERROR -> encode(sine(180.0, 200))
    }

    /**
     * Integer division truncates, so 5 ms gives 80 samples.
     */
    private fun sampleCount(ms: Int): Int = ms * SAMPLE_RATE / 1000

    private fun sine(freqHz: Double, ms: Int): DoubleArray {
        val n = sampleCount(ms)
        val out = DoubleArray(n)
        for (i in 0 until n) {
            out[i] = AMPLITUDE * sin(2.0 * PI * freqHz * i / SAMPLE_RATE)
        }
        fade(out)
        return out
    }

    private fun square(freqHz: Double, ms: Int): DoubleArray {
        val n = sampleCount(ms)
        val out = DoubleArray(n)
        for (i in 0 until n) {
            out[i] = if (sin(2.0 * PI * freqHz * i / SAMPLE_RATE) >= 0.0) AMPLITUDE else -AMPLITUDE
        }
        fade(out)
        return out
    }

    /** Linear frequency slide from [fromHz] to [toHz] over [ms]. */
    private fun slide(fromHz: Double, toHz: Double, ms: Int): DoubleArray {
        val n = sampleCount(ms)
        val out = DoubleArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            out[i] = AMPLITUDE * sin(phase)
            // Phase is accumulated instead of computed as freq times i, so the waveform stays
            // continuous while the frequency changes.
            val freq = fromHz + (toHz - fromHz) * i / n
            phase += 2.0 * PI * freq / SAMPLE_RATE
        }
        fade(out)
        return out
    }

    private fun silence(ms: Int): DoubleArray = DoubleArray(sampleCount(ms))

    /** Linear fade-in/out over [FADE_MS] to avoid start/end clicks. */
    private fun fade(buf: DoubleArray) {
        // The fade is capped at half the buffer so the ramp-in and ramp-out never overlap. Gain
        // starts at 0, so the first and last samples become zero.
        val n = minOf(sampleCount(FADE_MS), buf.size / 2)
        if (n == 0) return
        for (i in 0 until n) {
            val gain = i.toDouble() / n
            buf[i] *= gain
            buf[buf.size - 1 - i] *= gain
        }
    }

    private fun encode(vararg segments: DoubleArray): ByteArray {
        val total = segments.sumOf { it.size }
        val out = ByteArray(total * 2)
        var o = 0
        for (segment in segments) {
            for (d in segment) {
                // Values are clamped, then scaled and truncated, so 0.35 becomes 11468. The low
                // byte is written first.
                val s = (d.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt()
                out[o++] = (s and 0xFF).toByte()
                out[o++] = ((s shr 8) and 0xFF).toByte()
            }
        }
        return out
    }
}
