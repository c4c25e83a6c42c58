package com.selvinex.ptt.core.audio

import android.content.Context
import android.util.Log
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.Transcriber
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * On-device raw audio archive. Each burst's PCM frames are written to disk as a playable WAV.
 *
 * All file I/O runs on a single serial worker thread — callers only enqueue.
 *
 * Lifecycle: onBurstStart opens `{burstKey}.wav.part`, frames stream-write, onBurstEnd
 * finalizes the WAV header and renames `.part` → `.wav`. A leftover `.part` is deleted by
 * the startup sweep.
 *
 * Retention: 7 days / 500 files, swept at construction.
 */
class BurstRecorder(
    private val context: Context,
) : Transcriber {

    /**
     * One thread serializes all file work, so writers needs no lock. As a daemon thread it never
     * keeps the process alive on its own.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ptt-recorder").apply { isDaemon = true }
    }

    /** Open streams keyed by burst key. Worker-thread confined. */
    private val writers = HashMap<String, Writer>()

    private class Writer(
        val file: File,
        val out: RandomAccessFile,
        var dataBytes: Int = 0,
        var lastActivityMs: Long = System.currentTimeMillis(),
    )

    init {
        // Queued first, so the sweep runs before any burst task and never deletes a .part opened
        // by this instance.
        submit { sweepOldFiles() }
    }

    override fun onBurstStart(burstKey: String, senderId: Int) {
        submit {
            try {
                // Close any stale writer (missed end event) before opening a new one.
                closeStale()
                // Past the cap the burst is not recorded; its frames and its end find no writer
                // and are ignored.
                if (writers.size >= MAX_CONCURRENT) return@submit
                val dir = dirFor(context).also { it.mkdirs() }
                val partFile = File(dir, "$burstKey.wav.part")
                val out = RandomAccessFile(partFile, "rw")
                // Registered before the header is written, so a failed write below is abandoned
                // (handle closed, file deleted).
                writers[burstKey] = Writer(partFile, out)
                // Truncates any file already left under the same name.
                out.setLength(0)
                out.write(wavHeader(0)) // placeholder header, patched at finalize
            } catch (t: Throwable) {
                Log.w(TAG, "recorder: failed to open $burstKey", t)
                abandon(burstKey)
            }
        }
    }

    override fun onAudioFrame(burstKey: String, pcm: ByteArray) {
        val copy = pcm.copyOf() // caller may reuse the buffer
        submit {
            val w = writers[burstKey] ?: return@submit
            try {
                w.out.write(copy)
                w.dataBytes += copy.size
                w.lastActivityMs = System.currentTimeMillis()
            } catch (t: Throwable) {
                Log.w(TAG, "recorder: write failed for $burstKey", t)
                // Drops the partial file; later frames for this key find no writer and are
                // skipped.
                abandon(burstKey)
            }
        }
    }

    override fun onBurstEnd(burstKey: String) {
        submit { finalize(burstKey) }
    }

    override fun release() {
        // Keys are copied before the loop because finalize removes entries from writers.
        submit {
            // Finalize anything still open.
            writers.keys.toList().forEach { finalize(it) }
        }
        // Tasks already queued, including the flush above, still run; later submits are rejected
        // and dropped.
        worker.shutdown()
    }

    // --- worker-thread internals -------------------------------------------------------

    private fun finalize(burstKey: String) {
        val w = writers.remove(burstKey) ?: return
        try {
            if (w.dataBytes <= 0) {
                w.out.close()
                w.file.delete() // empty burst — nothing to keep
                return
            }
            // Header rewritten with the real size, e.g. 1 s of audio is 32000 data bytes, giving a
            // RIFF size of 32036.
            w.out.seek(0)
            w.out.write(wavHeader(w.dataBytes))
            w.out.close()
            val dest = File(w.file.parentFile, w.file.name.removeSuffix(".part"))
            // A failed rename leaves the .part, which the next startup sweep deletes.
            if (!w.file.renameTo(dest)) {
                Log.w(TAG, "recorder: rename failed for $burstKey")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "recorder: finalize failed for $burstKey", t)
            runCatching { w.out.close() }
            w.file.delete()
        }
    }

    private fun abandon(burstKey: String) {
        val w = writers.remove(burstKey) ?: return
        runCatching { w.out.close() }
        w.file.delete()
    }

    private fun closeStale() {
        val now = System.currentTimeMillis()
        // Only checked when a new burst starts. A writer idle over STALE_MS is finalized, not
        // abandoned, so its audio is kept.
        writers.filterValues { now - it.lastActivityMs > STALE_MS }
            .keys.toList().forEach { finalize(it) }
    }

    private fun sweepOldFiles() {
        try {
            val dir = dirFor(context)
            val files = dir.listFiles() ?: return
            val cutoff = System.currentTimeMillis() - RETENTION_MS
            // Any .part here is unfinished, whatever its age.
            files.filter { it.lastModified() < cutoff || it.name.endsWith(".part") }
                .forEach { it.delete() }
            // Count cap: keep the newest MAX_FILES, delete the rest.
            val remaining = dir.listFiles() ?: return
            // Applied after the age pass, so only files younger than seven days are counted.
            remaining.sortedByDescending { it.lastModified() }
                .drop(MAX_FILES)
                .forEach { it.delete() }
        } catch (t: Throwable) {
            Log.w(TAG, "recorder: sweep failed", t)
        }
    }

    private fun submit(task: () -> Unit) {
        try {
            worker.execute(task)
        } catch (_: RejectedExecutionException) {
            // Worker already shut down — drop the task.
        }
    }

    private fun wavHeader(dataBytes: Int): ByteArray {
        val sampleRate = PttConstants.SAMPLE_RATE
        // 16000 samples/s × 2 bytes = 32000 bytes/s; block align is 2 for the same reason.
        val byteRate = sampleRate * 2 // mono, 16-bit
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // RIFF size is the file length minus 8: the 44-byte header minus 8 gives 36, plus the
            // data.
            putInt(36 + dataBytes)
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16)
            putShort(1) // PCM
            putShort(1) // mono
            putInt(sampleRate)
            putInt(byteRate)
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray())
            putInt(dataBytes)
        }.array()
    }

    companion object {
        private const val TAG = "CohortPTT"
        private const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000
        private const val MAX_FILES = 500
        private const val MAX_CONCURRENT = 4
        private const val STALE_MS = 10_000L

        fun dirFor(context: Context): File = File(context.filesDir, "voice")

        /**
         * Path of a finalized recording only; while the burst is open the file still ends in
         * .part.
         */
        fun fileFor(context: Context, burstKey: String): File =
            File(dirFor(context), "$burstKey.wav")
    }
}
