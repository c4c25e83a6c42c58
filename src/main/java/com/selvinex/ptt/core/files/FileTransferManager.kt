package com.selvinex.ptt.core.files

import android.content.Context
import android.util.Log

import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.AttachmentTransfer
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.ChatPayload
import com.selvinex.ptt.core.api.EventSink
import com.selvinex.ptt.core.api.FilePayload
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.MessageHistory
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttPacket
import com.selvinex.ptt.core.api.TransferEvent
import com.selvinex.ptt.core.api.TransportCoordinator

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

import org.json.JSONObject

/**
 * Carries a file across the channel with two transports:
 *
 * 1. **Cloud upload (online)** — the sender uploads the bytes to the upload
 *    endpoint via OkHttp, *then* broadcasts a CHAT with the resulting `url`.
 *    Receivers download the file straight from that URL — **no file chunks on
 *    the PTT channel**.
 *
 * 2. **Mesh stream (offline fallback)** — if the upload fails, the file is
 *    streamed as FILE packets (offer → chunks → receivers reassemble).
 *    Receivers may also *request* a file they don't hold locally — the holder
 *    re-streams it over the mesh on demand.
 *
 * Outbound files are read from the source file (the cloud path streams it from
 * disk; the mesh path reads the bytes only when needed). Inbound files are
 * reassembled in memory and written to app-private storage as they complete.
 *
 * **Inbound reassembly is keyed by the full 32-bit `FilePayload.hashOf(fileId)`**
 * carried in every FILE payload.
 *
 * **Bounded inbound memory.** The constructor schedules a sweep that evicts
 * inbound buckets idle for `INBOUND_STALE_MS` (2 minutes). A pending REQUEST
 * that nobody answers within `REQUEST_TIMEOUT_MS` drops its bucket too — so a
 * sender that disappears mid-stream doesn't leak a multi-MB chunk map.
 */
class FileTransferManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val identityProvider: () -> Identity?,
    private val coordinator: TransportCoordinator,
    private val sink: EventSink,
    private val history: MessageHistory,
) : AttachmentTransfer {

    /**
     * tryEmit never suspends. Once the 64 slots fill, the oldest events are dropped.
     */
    private val _events = MutableSharedFlow<TransferEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<TransferEvent> = _events

    private val seq = AtomicInteger(PttConstants.sessionSeed(10))

    /** fileIdHash → (meta, path) of files we already hold (sent OR fully received). */
    private val localIndex = ConcurrentHashMap<Int, Pair<AttachmentMeta, String>>()

    /** In-flight inbound reassembly buckets, keyed by fileIdHash.
     *  Stored in a ConcurrentHashMap so the eviction sweep can iterate safely. */
    private val inboundByHash = ConcurrentHashMap<Int, Inbound>()

    /** The timeout job for each pending REQUEST, keyed by fileIdHash. Cancelled
     *  when the file has been fully received or a new request replaces it. */
    private val requestTimeouts = ConcurrentHashMap<Int, Job>()

    /** Per-fileId stream generation counter used to tell repeated streams of the same file apart. */
    private val streamGenerations = ConcurrentHashMap<Int, AtomicInteger>()

    /** Active mesh streams keyed by fileIdHash. A single fileId can only have one
     *  in-flight stream — a second REQUEST while the first is still draining is
     *  coalesced, so the responder doesn't double-stream the same file. */
    internal val activeStreams = ConcurrentHashMap<Int, Boolean>()

    /** Single-scope tracker so we can bulk-cancel everything on shutdown. */
    private val jobs: MutableSet<Job> = Collections.newSetFromMap(ConcurrentHashMap())

    private fun track(block: suspend CoroutineScope.() -> Unit): Job {
        // Every tracked job runs on Dispatchers.IO, because the blocking OkHttp calls and file
        // reads happen inside these jobs.
        val job = scope.launch(Dispatchers.IO, block = block)
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
        return job
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(IO_TIMEOUT_S, TimeUnit.SECONDS)
        .writeTimeout(IO_TIMEOUT_S, TimeUnit.SECONDS)
        .build()

    init {
        // Periodic eviction of stale inbound buckets — independent of the
        // request-timeout watchdog (which only fires for explicit REQUESTs).
        // A sender that simply disappears mid-stream (radio range gone) would
        // otherwise leak the bucket.
        track {
            while (true) {
                delay(SWEEP_INTERVAL_MS)
                val cutoff = System.currentTimeMillis() - INBOUND_STALE_MS
                // The sweep runs every 30 s, so an idle bucket can survive up to about 2.5 min
                // before it is evicted.
                inboundByHash.entries.removeAll { (_, b) -> b.lastActivityMs < cutoff }
            }
        }
    }

    // region Sending

    /**
     * Sends a chat carrying [meta]. [sourcePath] is the local file (for preview
     * + cloud upload); the line is echoed locally with that path immediately.
     */
    override fun sendAttachment(targetId: Int, meta: AttachmentMeta, text: String, sourcePath: String?) {
        val me = identityProvider() ?: return
        // The sender's own preview uses the sourcePath they supplied.
        sink.onChat(ChatMessage(me.channelId, me.userId, me.displayName, targetId, text,
            System.currentTimeMillis(), true, meta, sourcePath))
        if (sourcePath == null) {
            sendChatPacket(targetId, text, meta)
            return
        }
        // Indexed before the upload starts, so a REQUEST from a peer can be answered from this
        // path whichever transport ends up being used.
        localIndex[FilePayload.hashOf(meta.fileId)] = meta to sourcePath
        track {
            val file = File(sourcePath)
            if (!file.isFile) {
                // The chat still goes out without a url, so peers see the message even though no
                // bytes follow.
                _events.tryEmit(failed(meta.fileId, "file not found")); sendChatPacket(targetId, text, meta); return@track
            }
            // Try the cloud upload first (online path — fast).
            val url = uploadToCloud(meta, file)
            if (url != null) {
                // Broadcast the CHAT with the URL — peers will GET the file.
                sendChatPacket(targetId, text, meta.copy(url = url))
                _events.tryEmit(done(meta.fileId, sourcePath))
                history.setAttachmentPath(meta.fileId, sourcePath)
                return@track
            }
            // Cloud upload failed → stream over mesh (only feasible up to a small size).
            if (file.length() > MAX_MESH_BYTES) {
                _events.tryEmit(failed(meta.fileId, "too large for offline transfer")); sendChatPacket(targetId, text, meta)
                return@track
            }
            // The CHAT is sent before the OFFER and chunks begin.
            sendChatPacket(targetId, text, meta)
            if (streamChunks(meta, file, emitProgress = true)) {
                _events.tryEmit(done(meta.fileId, sourcePath)); history.setAttachmentPath(meta.fileId, sourcePath)
            }
        }
    }

    /** Fetches an attachment this peer doesn't hold.
     *  Tries the cloud URL first; falls back to a mesh request if there's no URL. */
    override fun requestDownload(message: ChatMessage) {
        val meta = message.attachment ?: return
        val fileIdHash = FilePayload.hashOf(meta.fileId)
        localIndex[fileIdHash]?.let { (_, path) ->
            _events.tryEmit(done(meta.fileId, path))
            return
        }
        // Already on disk from an earlier session? Index it instead of
        // re-fetching.
        val onDisk = File(storageDir(), fileNameFor(meta))
        // A zero-length file on disk isn't counted as held and is fetched again.
        if (onDisk.isFile && onDisk.length() > 0) {
            localIndex[fileIdHash] = meta to onDisk.absolutePath
            _events.tryEmit(done(meta.fileId, onDisk.absolutePath))
            return
        }
        // Cloud path — no mesh chunks needed.
        meta.url?.let { url ->
            track { downloadFromCloud(meta, url, onDisk) }
            // The cloud path uses no inbound bucket and no request timer.
            return
        }
        val me = identityProvider() ?: return
        // The bucket is created before the REQUEST goes out, so progress events can carry the real
        // fileId even before an OFFER arrives.
        val bucket = inboundByHash.computeIfAbsent(fileIdHash) { Inbound() }
        synchronized(bucket) {
            if (bucket.meta == null) bucket.meta = meta
            bucket.lastActivityMs = System.currentTimeMillis()
        }
        val request = FilePayload(FilePayload.SUBTYPE_REQUEST, fileIdHash, 0, 0,
            meta.toJson().encodeToByteArray())
        // The low 16 bits of the hash serve as the burst tag, and seq wraps within 16 bits.
        coordinator.send(filePacket(me, fileIdHash and 0xFFFF, seq.incrementAndGet() and 0xFFFF, request))
        _events.tryEmit(TransferEvent(meta.fileId, TransferEvent.State.DOWNLOADING, 0, null, null))
        // Bound the wait. If no holder answers, drop the bucket and surface an
        // error so the UI isn't stuck "waiting" forever.
        requestTimeouts.remove(fileIdHash)?.cancel()
        requestTimeouts[fileIdHash] = track {
            delay(REQUEST_TIMEOUT_MS)
            requestTimeouts.remove(fileIdHash)
            // The file hasn't completed in time: drop whatever bucket is left
            // and report the failure.
            if (inboundByHash.remove(fileIdHash) != null) {
                _events.tryEmit(failed(meta.fileId, "no nearby device answered"))
            }
        }
    }

    // endregion

    // region Receiving (FILE packets)

    override fun onFilePacket(packet: PttPacket) {
        val payload = FilePayload.decode(packet.payload) ?: return
        val me = identityProvider()
        // With no identity, nothing is filtered as looped back.
        if (me != null && packet.senderId == me.userId) return // our own FILE packet looped back

        when (payload.subtype) {
            FilePayload.SUBTYPE_OFFER -> onOffer(payload)
            FilePayload.SUBTYPE_CHUNK -> onChunk(payload)
            FilePayload.SUBTYPE_REQUEST -> onRequest(payload)
        }
    }

    private fun onOffer(payload: FilePayload) {
        val meta = AttachmentMeta.fromJson(payload.data.decodeToString()) ?: return
        val fileIdHash = payload.fileIdHash
        // An OFFER for a file already held or on disk creates no bucket.
        if (localIndex.containsKey(fileIdHash)) return // already have it
        // Already on disk from an earlier session?
        if (File(storageDir(), fileNameFor(meta)).isFile) return

        val bucket = inboundByHash.computeIfAbsent(fileIdHash) { Inbound() }
        synchronized(bucket) {
            bucket.meta = meta
            // Only accept a chunk count within the allowed range; otherwise keep
            // whatever count an earlier CHUNK pinned.
            if (payload.chunkCount in 1..MAX_CHUNKS) bucket.chunkCount = payload.chunkCount
            bucket.lastActivityMs = System.currentTimeMillis()
        }
    }

    private fun onChunk(payload: FilePayload) {
        val fileIdHash = payload.fileIdHash
        // Strict chunk metadata gate. A hostile or buggy sender could otherwise
        // park a multi-MB Inbound bucket forever by claiming an absurd chunk
        // count, or an index outside the declared count.
        if (payload.chunkCount <= 0 || payload.chunkCount > MAX_CHUNKS) return
        // Checked before any bucket exists, so an out-of-range index never allocates memory.
        if (payload.chunkIndex >= payload.chunkCount) return
        if (localIndex.containsKey(fileIdHash)) return
        val bucket = inboundByHash.computeIfAbsent(fileIdHash) { Inbound() }
        var complete: ByteArray? = null
        var metaForComplete: AttachmentMeta? = null
        var receivedCount = 0
        var totalCount = 0
        synchronized(bucket) {
            // Pin the count on the first chunk that arrives if a matching OFFER
            // hasn't landed yet. A later chunk that disagrees drops the packet
            // — a forged total could otherwise corrupt assembly.
            if (bucket.chunkCount == 0) bucket.chunkCount = payload.chunkCount
            if (bucket.chunkCount != payload.chunkCount) return
            // putIfAbsent → duplicate chunks (overlapping streams, or a
            // retransmit) are ignored; the first copy wins.
            bucket.chunks.putIfAbsent(payload.chunkIndex, payload.data)
            bucket.lastActivityMs = System.currentTimeMillis()
            metaForComplete = bucket.meta
            receivedCount = bucket.chunks.size
            totalCount = bucket.chunkCount
            if (receivedCount == totalCount) {
                // All chunks present — assemble in order.
                val out = ByteArray(bucket.chunks.values.sumOf { it.size })
                var offset = 0
                for (i in 0 until totalCount) {
                    val c = bucket.chunks[i] ?: return // gap — wait for the rest
                    c.copyInto(out, offset); offset += c.size
                }
                complete = out
            }
        }
        val done = complete
        if (done == null) {
            // Still missing chunks — surface progress, keyed by fileId so the
            // UI can correlate with the chat message that owns it.
            val fileId = metaForComplete?.fileId ?: fileIdOfHash(fileIdHash)
            // totalCount is at least 1 here because of the gate above. receivedCount is below
            // totalCount on this path, so pct stays under 100; for example, 3 of 8 chunks gives
            // 37.
            val pct = receivedCount * 100 / totalCount
            _events.tryEmit(TransferEvent(fileId, TransferEvent.State.DOWNLOADING, pct, null, null))
            return
        }

        // The bucket is dropped from the receive map, so a late duplicate chunk
        // or a second offer starts a fresh bucket instead of appending to this
        // one. Cancel the request timeout too.
        inboundByHash.remove(fileIdHash)
        requestTimeouts.remove(fileIdHash)?.cancel()
        finishInbound(fileIdHash, metaForComplete, done)
    }

    private fun finishInbound(fileIdHash: Int, meta: AttachmentMeta?, bytes: ByteArray) {
        val fileId = meta?.fileId ?: fileIdOfHash(fileIdHash)
        track {
            try {
                val dir = storageDir().apply { mkdirs() }
                // Without meta, the file is saved as the hex hash plus ".bin" and is not indexed
                // or recorded in history.
                val name = meta?.let { fileNameFor(it) } ?: "$fileId.bin"
                val out = File(dir, name)
                out.writeBytes(bytes)
                if (meta != null) {
                    localIndex[fileIdHash] = meta to out.absolutePath
                    history.setAttachmentPath(meta.fileId, out.absolutePath)
                }
                _events.tryEmit(done(fileId, out.absolutePath))
            } catch (t: Throwable) {
                Log.w(TAG, "files: writing assembled file $fileId failed", t)
                _events.tryEmit(failed(fileId, "could not save file"))
            }
        }
    }

    /** Another peer wants bytes we have → re-stream them over the mesh. */
    private fun onRequest(payload: FilePayload) {
        val fileIdHash = payload.fileIdHash
        val (meta, path) = localIndex[fileIdHash] ?: return
        // Coalesce: if we're already streaming bytes for this fileId, drop the
        // second REQUEST. Without this, two simultaneous requesters would each
        // get a duplicate stream back-to-back — wasteful and visible on
        // the radio.
        if (activeStreams.putIfAbsent(fileIdHash, true) != null) return
        // Mint a fresh generation id for the burst so the receiver can tell
        // this stream apart from any other stream of the same file.
        val generation = streamGenerations.computeIfAbsent(fileIdHash) { AtomicInteger(0) }
            .incrementAndGet()
        track {
            try {
                val file = File(path); if (file.isFile) streamChunks(meta, file, emitProgress = false, generation = generation)
            } finally {
                // Runs even when the job is cancelled, so a cancelled stream never blocks later
                // REQUESTs for this file.
                activeStreams.remove(fileIdHash)
            }
        }
    }

    // endregion

    // region Teardown

    override fun shutdown() {
        // Iterates over a snapshot because each job's completion handler removes it from jobs
        // concurrently. This also cancels the sweep loop started in init.
        jobs.toList().forEach { it.cancel() }
        jobs.clear()
        requestTimeouts.clear()
        inboundByHash.clear()
        activeStreams.clear()
    }

    // endregion

    // region Cloud transfer (online path)

    /** Uploads [file] to the upload endpoint. Returns the `url` from a successful
     *  response, null otherwise. */
    internal fun uploadToCloud(meta: AttachmentMeta, file: File): String? {
        return try {
            _events.tryEmit(TransferEvent(meta.fileId, TransferEvent.State.UPLOADING, 0, null, null))
            val name = meta.name.ifBlank { meta.fileId }
            // URLEncoder produces form encoding, so a space becomes "+".
            val safeName = URLEncoder.encode(name, "UTF-8")
            val mime = meta.mime.ifBlank { "application/octet-stream" }
            // Body is a RequestBody that streams from disk and emits UPLOADING
            // progress as it's written, so the chip's % actually climbs.
            val body = ProgressRequestBody(file, meta.mime) { pct ->
                _events.tryEmit(TransferEvent(meta.fileId, TransferEvent.State.UPLOADING, pct, null, null))
            }
            val req = Request.Builder().url(UPLOAD_URL)
                .header("X-File-Name", meta.fileId + "_" + safeName)
                .header("X-Mime", mime)
                .post(body)
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "files: upload of ${meta.fileId} got HTTP ${resp.code}"); return null
                }
                val text = resp.body?.string().orEmpty()
                // Non-JSON bodies throw here. The catch turns that into null, which sends the
                // caller down the mesh path.
                JSONObject(text).optString("url").takeIf { it.isNotBlank() }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "files: cloud upload failed for ${meta.fileId}; falling back to mesh", t)
            null
        }
    }

    /** Downloads [url] to [dest] via a .part temp file. Emits DOWNLOADING
     *  progress as bytes land so the chat chip's % climbs. Sets [localIndex]
     *  + the message's local path on success; DONE on completion, FAILED
     *  otherwise. Offline transfer of up to MAX_MESH_BYTES lives in
     *  [streamChunks]. */
    private fun downloadFromCloud(meta: AttachmentMeta, url: String, dest: File) {
        try {
            _events.tryEmit(TransferEvent(meta.fileId, TransferEvent.State.DOWNLOADING, 0, null, null))
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("empty body")
                // contentLength() is -1 when the server sends no length. The code falls back to
                // the size in meta, and if that is also unknown (-1), progress events are skipped
                // entirely.
                val totalBytes = body.contentLength().takeIf { it > 0 }
                    ?: meta.sizeBytes.takeIf { it > 0 } ?: -1L
                dest.parentFile?.mkdirs()
                // Bytes land in a .part sibling first. requestDownload treats any non-empty file
                // at dest as held, so a half-written dest would be indexed as complete.
                val tmp = File(dest.parentFile, dest.name + ".part")
                FileOutputStream(tmp).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(COPY_BUFFER_BYTES)
                        var written = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            written += n
                            if (totalBytes > 0) {
                                // Same de-duplication as the upload path: at most one event per
                                // percent step.
                                val pct = ((100 * written) / totalBytes).toInt().coerceIn(0, 100)
                                if (pct != lastPct) {
                                    lastPct = pct
                                    _events.tryEmit(
                                        TransferEvent(meta.fileId, TransferEvent.State.DOWNLOADING, pct, null, null)
                                    )
                                }
                            }
                        }
                    }
                }
                // renameTo can return false; copying and deleting gives the same end state at
                // dest.
                if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
            }
            // The file is indexed only after it is fully written and moved to dest.
            localIndex[FilePayload.hashOf(meta.fileId)] = meta to dest.absolutePath
            history.setAttachmentPath(meta.fileId, dest.absolutePath)
            _events.tryEmit(done(meta.fileId, dest.absolutePath))
        } catch (t: Throwable) {
            Log.w(TAG, "files: download failed for ${meta.fileId}", t)
            _events.tryEmit(failed(meta.fileId, t.message ?: "download failed"))
        }
    }

    // endregion

    // region Mesh streaming (offline fallback)

    /**
     * Streams [file]'s bytes as a FILE OFFER + ordered CHUNKs via the coordinator.
     * Pacing (CHUNK_PACING_MS between chunks) keeps the transport
     * from saturating.
     *
     * **BURST_ID keeps the high byte of `hash16` and XORs the low byte with
     * `generation and 0xFF`** — for the sender path ([generation]=0) the burstId
     * is simply `hash16`. For a REQUEST-driven stream the caller passes a fresh
     * per-stream [generation] so this burst never collides with another burst
     * of the same file. The payload's full 32-bit hash still drives reassembly
     * routing; the burstId is just a tag that pairs OFFER+CHUNKs that belong
     * together.
     */
    internal suspend fun streamChunks(
        meta: AttachmentMeta,
        file: File,
        emitProgress: Boolean,
        generation: Int = 0,
    ): Boolean {
        // With no identity, this returns false without emitting any event.
        val me = identityProvider() ?: return false
        val bytes = try { file.readBytes() } catch (t: Throwable) {
            Log.w(TAG, "files: cannot read ${file.path} for mesh stream", t)
            // Only the sender path reports the failure. A REQUEST-driven stream fails silently.
            if (emitProgress) _events.tryEmit(failed(meta.fileId, "cannot read file")); return false
        }
        // Ceiling division: 4096 bytes makes 1 chunk, 4097 makes 2, and 4 MiB makes exactly 1024.
        // An empty file gives 0 and is rejected just below.
        val total = (bytes.size + CHUNK_BYTES - 1) / CHUNK_BYTES
        if (total == 0 || total > MAX_CHUNKS) {
            if (emitProgress) _events.tryEmit(failed(meta.fileId, "file too large for offline transfer"))
            return false
        }
        val fileIdHash = FilePayload.hashOf(meta.fileId)

        // For generation=0 (sender path) → burstId = hash16.
        // For the REQUEST path with generation≥1 → burstId = hash16 XOR
        // (generation AND 0xFF) — distinct from other streams of the same file.
        val burstId = ((fileIdHash and 0xFFFF) xor (generation and 0xFF)) and 0xFFFF

        // OFFER carries the full 32-bit hash and the chunk count.
        val offer = FilePayload(FilePayload.SUBTYPE_OFFER, fileIdHash, 0, total, meta.toJson().encodeToByteArray())
        // OFFER uses the fixed sentinel seq, while chunks use seq 0..total-1.
        coordinator.send(filePacket(me, burstId, OFFER_SEQ, offer))
        for (i in 0 until total) {
            val slice = bytes.copyOfRange(i * CHUNK_BYTES,
                minOf((i + 1) * CHUNK_BYTES, bytes.size))
            coordinator.send(filePacket(me, burstId, i,
                FilePayload(FilePayload.SUBTYPE_CHUNK, fileIdHash, i, total, slice)))
            if (emitProgress) {
                // Progress after each chunk; for example, with 3 chunks it reports 33, 66 and 100.
                _events.tryEmit(TransferEvent(meta.fileId, TransferEvent.State.UPLOADING, (i + 1) * 100 / total, null, null))
            }
            // At 100 ms per chunk, a 1024-chunk file takes about 102 s of pacing alone.
            delay(CHUNK_PACING_MS)
        }
        return true
    }

    // endregion

    // region Packet helpers

    internal fun sendChatPacket(targetId: Int, text: String, meta: AttachmentMeta) {
        val me = identityProvider() ?: return
        coordinator.send(PttPacket(
            PttPacket.TYPE_CHAT, me.channelId, me.userId,
            1, seq.incrementAndGet() and 0xFFFF, PttConstants.CONTROL_TTL, 0, 0,
            ChatPayload(targetId, me.displayName, text, meta).encode(),
        ))
    }

    private fun filePacket(me: Identity, burstId: Int, packetSeq: Int, payload: FilePayload): PttPacket =
        PttPacket(PttPacket.TYPE_FILE, me.channelId, me.userId,
            burstId, packetSeq, PttConstants.CONTROL_TTL, 0, 0,
            payload.encode())

    private fun storageDir(): File = File(context.filesDir, "attachments")
    private fun fileNameFor(meta: AttachmentMeta): String {
        val base = meta.name.ifBlank { meta.kind }
        // Runs of path-reserved or whitespace characters become "_", and edge "_" and "." are
        // trimmed. For example, "my report.pdf" becomes "my_report.pdf". A name that cleans to
        // empty becomes "file".
        val clean = base.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_', '.').take(MAX_NAME_CHARS).ifBlank { "file" }
        // The fileId gets the same character cleanup but is not truncated. The prefix keeps names
        // unique per file.
        val id = meta.fileId.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
        return "${id}_$clean"
    }

    /**
     * toUInt keeps negative hashes unsigned, so -1 becomes "ffffffff".
     */
    private fun fileIdOfHash(fileIdHash: Int): String = fileIdHash.toUInt().toString(16)
    internal fun done(fileId: String, path: String) = TransferEvent(fileId, TransferEvent.State.DONE, 100, path, null)
    internal fun failed(fileId: String, err: String) = TransferEvent(fileId, TransferEvent.State.FAILED, 0, null, err)

    // endregion

    private class Inbound(
        @Volatile var meta: AttachmentMeta? = null,
        @Volatile var chunkCount: Int = 0,
        // Last-activity stamp bumped on every OFFER/CHUNK/REQUEST; the periodic
        // sweep evicts buckets older than INBOUND_STALE_MS so a sender that
        // vanishes (out of radio range, switched networks, killed) can't park a
        // multi-MB chunk map in memory forever.
        @Volatile var lastActivityMs: Long = System.currentTimeMillis(),
        val chunks: HashMap<Int, ByteArray> = HashMap(),
    )

    /** Streams the source file via OkHttp and emits UPLOADING progress as bytes
     *  are written, so the chat chip's % label actually moves on the
     *  sender's side. */
    private class ProgressRequestBody(
        private val file: File,
        private val mime: String,
        private val onProgress: (Int) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType? = mime.ifBlank { "application/octet-stream" }.toMediaTypeOrNull()
        override fun contentLength(): Long = file.length()
        override fun writeTo(sink: BufferedSink) {
            // Clamped to at least 1 so that an empty file doesn't divide by zero.
            val total = file.length().coerceAtLeast(1L)
            var written = 0L
            var lastPct = -1
            file.inputStream().use { input ->
                val buf = ByteArray(COPY_BUFFER_BYTES)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    sink.write(buf, 0, n); written += n
                    // Events fire only when the whole percent changes, which gives at most 101
                    // callbacks per upload.
                    val pct = ((100 * written) / total).toInt().coerceIn(0, 100)
                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                }
            }
        }
    }

    private companion object {
        const val TAG = "CohortPTT"
        const val UPLOAD_URL = "https://files.example/upload"

        /** Bytes per mesh chunk. */
        const val CHUNK_BYTES = 4096

        /** Offline transfer ceiling (bytes). Mesh fallback above this is rejected. */
        const val MAX_MESH_BYTES = 4L * 1024 * 1024

        /** Refuse to reassemble a file the sender claims to chunk into more than
         *  this many. 1024 chunks × CHUNK_BYTES equals MAX_MESH_BYTES. Without
         *  this cap a hostile OFFER could park a multi-MB Inbound map forever. */
        const val MAX_CHUNKS = 1024
        const val MAX_NAME_CHARS = 80

        /** Gap between outbound mesh chunks; paces the transport. */
        const val CHUNK_PACING_MS = 100L

        /** Bytes per read/write inside the cloud transfer paths. */
        const val COPY_BUFFER_BYTES = 16 * 1024

        /** How long we wait for a holder to answer a request before
         *  giving up and firing a user-visible error. */
        const val REQUEST_TIMEOUT_MS = 90_000L

        /** Periodic stale-inbound eviction interval. */
        const val SWEEP_INTERVAL_MS = 30_000L

        /** Idle threshold past which an inbound bucket is evicted regardless of
         *  whether a REQUEST timer was armed. Bigger than REQUEST_TIMEOUT_MS. */
        const val INBOUND_STALE_MS = 2 * 60_000L

        const val CONNECT_TIMEOUT_S = 15L
        const val IO_TIMEOUT_S = 120L

        /** OFFER packets ride a fixed sentinel seq so they can never share a
         *  seq with a real CHUNK. Real chunks use seq=0..MAX_CHUNKS-1, far
         *  below the top of the 16-bit range. */
        const val OFFER_SEQ = 0xFFFF
    }
}
