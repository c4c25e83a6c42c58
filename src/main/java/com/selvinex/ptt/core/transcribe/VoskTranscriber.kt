/*
 * Transcribes each burst of PCM audio with an on-device Vosk model and passes each non-empty final
 * text to onResult along with its burst key. Callers' onBurstStart, onAudioFrame and onBurstEnd
 * only put tasks on a bounded queue. A single daemon worker thread drains that queue, and it is
 * the only thread that touches the bursts map, the model and the load flags. Each burst gets its
 * own Recognizer, which is created at start, fed frames, and finalized at end, on eviction, or
 * after idling. release() drops pending work, queues Shutdown and waits briefly for the worker to
 * close everything without emitting.
 */
package com.selvinex.ptt.core.transcribe

import android.content.Context
import android.util.Log
import com.selvinex.ptt.core.api.Transcriber
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Vosk-backed [Transcriber]. Activated only when transcription is enabled
 * AND the on-device model is ready (see [ModelManager]). All Vosk work
 * happens on a background thread.
 */
class VoskTranscriber(
    private val context: Context,
    private val onResult: (burstKey: String, text: String) -> Unit,
) : Transcriber {

    /**
     * Messages from caller threads to the worker. Shutdown is a singleton object, so the worker's
     * when matches it by equality.
     */
    private sealed interface Task {
        class BurstStart(val burstKey: String) : Task
        class Frame(val burstKey: String, val pcm: ByteArray) : Task
        class BurstEnd(val burstKey: String) : Task
        object Shutdown : Task
    }

    /**
     * Holds at most 512 tasks. When it is full, enqueue discards the oldest tasks, so under a
     * backlog a frame, BurstStart or BurstEnd can be lost.
     */
    private val queue: LinkedBlockingQueue<Task> = LinkedBlockingQueue(MAX_QUEUED_TASKS)
    private val released = AtomicBoolean(false)
    /**
     * Insertion order makes keys.first() in handleBurstStart the burst that started earliest.
     */
    private val bursts = LinkedHashMap<String, ActiveBurst>()
    private var model: Model? = null
    private var loadedModelPath: String? = null
    /**
     * Once set, ensureModel returns null without retrying the load.
     */
    private var modelLoadFailed: Boolean = false
    /**
     * Written on the caller thread in onBurstStart and read by frame and end calls. It is
     * re-evaluated only at each burst start.
     */
    @Volatile
    private var sessionEnabled: Boolean = false

    private val worker = Thread({ runWorker() }, "CohortPTT-Transcriber").also { t ->
        t.isDaemon = true
        t.start()
    }

    override fun onBurstStart(burstKey: String, senderId: Int) {
        if (released.get()) return
        sessionEnabled = ModelManager.isEnabled(context) && ModelManager.isModelReady(context)
        if (!sessionEnabled) return
        enqueue(Task.BurstStart(burstKey))
    }

    override fun onAudioFrame(burstKey: String, pcm: ByteArray) {
        if (released.get() || !sessionEnabled) return
        // The copy keeps the queued frame unchanged if the caller later writes into its own
        // buffer.
        enqueue(Task.Frame(burstKey, pcm.copyOf()))
    }

    override fun onBurstEnd(burstKey: String) {
        if (released.get() || !sessionEnabled) return
        enqueue(Task.BurstEnd(burstKey))
    }

    override fun release() {
        // Only the first call proceeds, so repeated release() calls do nothing.
        if (!released.compareAndSet(false, true)) return
        // Pending frames are discarded so that Shutdown does not wait behind a backlog.
        queue.clear()
        enqueue(Task.Shutdown)
        try {
            // If the worker is still busy after 2 s, release returns anyway. The worker is a
            // daemon thread.
            worker.join(RELEASE_JOIN_MS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    // When the queue is full, drop the oldest task to make room.
    private fun enqueue(task: Task) {
        while (!queue.offer(task)) {
            queue.poll() ?: break
        }
    }

    private fun runWorker() {
        while (true) {
            try {
                // The 5 s timeout lets the idle sweep run even with no traffic. A stalled burst is
                // therefore caught roughly 30 to 35 s after its last activity.
                val task = queue.poll(IDLE_POLL_MS, TimeUnit.MILLISECONDS)
                when (task) {
                    is Task.BurstStart -> handleBurstStart(task.burstKey)
                    is Task.Frame -> handleFrame(task.burstKey, task.pcm)
                    is Task.BurstEnd -> handleBurstEnd(task.burstKey)
                    Task.Shutdown -> {
                        shutdown()
                        return
                    }
                    null -> {
                        // Idle tick — fall through to sweep below.
                    }
                }
                sweepIdleBursts()
            } catch (t: Throwable) {
                Log.w(TAG, "Transcription worker error", t)
            }
        }
    }

    private fun handleBurstStart(burstKey: String) {
        val activeModel = ensureModel() ?: return
        // A repeated start key first finalizes and emits the earlier recognizer's text.
        bursts.remove(burstKey)?.let { finalizeBurst(burstKey, it, emit = true) }
        // With a cap of 3, a fourth start evicts the earliest open burst and emits its text first.
        while (bursts.size >= MAX_CONCURRENT_BURSTS) {
            val firstKey = bursts.keys.first()
            val victim = bursts.remove(firstKey) ?: break
            Log.w(TAG, "Recognizer cap hit; force-finalizing burst $firstKey")
            finalizeBurst(firstKey, victim, emit = true)
        }
        try {
            val recognizer = Recognizer(activeModel, SAMPLE_RATE_HZ)
            // If creation fails, no entry is stored, so later frames and the end for this key are
            // ignored.
            bursts[burstKey] = ActiveBurst(recognizer, System.currentTimeMillis())
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to create recognizer for burst $burstKey", t)
        }
    }

    private fun handleFrame(burstKey: String, pcm: ByteArray) {
        // Frames for keys with no open recognizer (model missing, evicted, or never started) are
        // dropped.
        val active = bursts[burstKey] ?: return
        active.lastActivityMs = System.currentTimeMillis()
        // Return value (partial-result availability) is not needed — we
        // emit only on burst end.
        active.recognizer.acceptWaveForm(pcm, pcm.size)
    }

    private fun handleBurstEnd(burstKey: String) {
        val active = bursts.remove(burstKey) ?: return
        finalizeBurst(burstKey, active, emit = true)
    }

    private fun sweepIdleBursts() {
        if (bursts.isEmpty()) return
        val now = System.currentTimeMillis()
        val iter = bursts.entries.iterator()
        while (iter.hasNext()) {
            val (key, active) = iter.next()
            // Example: with lastActivityMs = 10_000 and now = 40_001, the gap is 30_001, which
            // exceeds 30_000, so the burst is finalized.
            if (now - active.lastActivityMs > IDLE_TIMEOUT_MS) {
                // The entry is removed through the iterator before finalizing, which avoids
                // modifying the map while iterating it.
                iter.remove()
                Log.w(TAG, "Burst $key idle > ${IDLE_TIMEOUT_MS} ms; force-finalizing")
                finalizeBurst(key, active, emit = true)
            }
        }
    }

    private fun finalizeBurst(burstKey: String, burst: ActiveBurst, emit: Boolean) {
        try {
            val json = burst.recognizer.finalResult
            // optString yields an empty string when "text" is absent, so nothing is emitted in
            // that case.
            val text = JSONObject(json).optString("text").trim()
            if (emit && text.isNotEmpty()) {
                onResult(burstKey, text)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to finalize transcription for burst $burstKey", t)
        }
        // Close runs in its own try, so the native recognizer is freed even if reading the result
        // failed.
        try {
            burst.recognizer.close()
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to close recognizer for burst $burstKey", t)
        }
    }

    private fun ensureModel(): Model? {
        val path = ModelManager.modelDir(context).absolutePath
        val existing = model
        // The model path is looked up at every burst start. If it differs from the loaded one, the
        // old model is closed and the new path is loaded.
        if (existing != null && loadedModelPath == path) return existing
        if (existing != null) {
            try {
                existing.close()
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to close previous Vosk model", t)
            }
            model = null
            modelLoadFailed = false
        }
        if (modelLoadFailed) return null
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS)
        } catch (_: Throwable) {
            // Non-fatal.
        }
        return try {
            val loaded = Model(path)
            model = loaded
            loadedModelPath = path
            Log.i(TAG, "Vosk model loaded from $path")
            loaded
        } catch (t: Throwable) {
            modelLoadFailed = true
            Log.w(TAG, "Vosk model failed to load; transcription disabled for this session", t)
            null
        }
    }

    private fun shutdown() {
        for ((key, active) in bursts) {
            // emit = false suppresses callbacks during shutdown.
            finalizeBurst(key, active, emit = false)
        }
        bursts.clear()
        try {
            model?.close()
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to close Vosk model", t)
        }
        model = null
    }

    private class ActiveBurst(val recognizer: Recognizer, var lastActivityMs: Long)

    private companion object {
        const val TAG = "CohortPTT"
        const val SAMPLE_RATE_HZ: Float = 16000f
        const val MAX_CONCURRENT_BURSTS = 3
        const val MAX_QUEUED_TASKS = 512
        const val IDLE_POLL_MS = 5_000L
        const val IDLE_TIMEOUT_MS = 30_000L
        const val RELEASE_JOIN_MS = 2_000L
    }
}
