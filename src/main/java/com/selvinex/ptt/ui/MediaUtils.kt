/*
 * Copies images, videos and documents picked through content URIs into the app's attachments
 * directory and describes each one with an AttachmentMeta; location and contact metas have no
 * file. Images are decoded in two passes (first bounds only, then sampled), scaled exactly and
 * re-encoded as JPEG. Videos and documents pass a size precheck and are then streamed through
 * copyCapped. thumbB64Of builds the preview for both images and video frames. The import functions
 * catch exceptions and return null, so callers check only for null.
 */
package com.selvinex.ptt.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.selvinex.ptt.core.api.AttachmentMeta
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlin.math.max

/**
 * Builds attachment files + their [AttachmentMeta].
 *
 * Hard limits:
 * - 64 MiB max per file (checked from `OpenableColumns.SIZE` AND re-checked
 *   while streaming bytes, for providers that report a wrong/unknown size).
 * - Images are downscaled + re-encoded to JPEG (max edge [MAX_IMAGE_EDGE]); EXIF
 *   is dropped because the metadata is simply not copied forward.
 * - Thumbnails ([THUMB_EDGE] px, low JPEG quality) are embedded as base64 in
 *   the meta so the receiver can render a preview.
 *
 * All functions do file I/O — call them off the main thread.
 */
object MediaUtils {

    /** Cap for any imported file. */
    private const val MAX_FILE_BYTES: Long = 64L * 1024 * 1024

    private const val MAX_IMAGE_EDGE = 1280
    private const val IMAGE_JPEG_QUALITY = 80
    private const val THUMB_EDGE = 200
    private const val THUMB_QUALITY = 55
    // If the thumbnail still exceeds this base64 byte budget at THUMB_QUALITY, it is
    // re-encoded at THUMB_FALLBACK_QUALITY (an intermediate step) and finally dropped
    // (null) if still too large — better no preview than a huge one-frame meta.
    private const val THUMB_FALLBACK_QUALITY = 35
    private const val THUMB_MAX_B64_CHARS = 8_000 // ~6 KB jpeg

    /** Directory holding attachment bytes. */
    fun attachmentsDir(context: Context): File =
        File(context.filesDir, "attachments").apply { mkdirs() }

    /** A fresh destination file for a camera capture. */
    fun newCameraFile(context: Context): File {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        return File(dir, "${UUID.randomUUID()}.jpg")
    }

    // --- import by kind --------------------------------------------------------

    fun importImage(context: Context, uri: Uri): Pair<File, AttachmentMeta>? { return try {
        val resolver = context.contentResolver
        // 1) Decode bounds only, to compute a power-of-two sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        // A stream that is not a decodable image leaves the bounds at 0 or -1, so we return here
        // before opening the URI a second time.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // 2) Decode downsampled (memory-efficient), then exact-scale to MAX_IMAGE_EDGE.
        val opts = BitmapFactory.Options().apply {
            // Example: a 4000x3000 source gives sample 2, because 2000 is still at least 1280 but
            // 1000 is not, so it decodes at about 2000x1500.
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, MAX_IMAGE_EDGE)
        }
        val decoded = resolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // Continuing the example, the 2000x1500 bitmap is scaled by 0.64 to exactly 1280x960.
        val scaled = scaleToMaxEdge(decoded, MAX_IMAGE_EDGE)
        val name = sanitize(displayName(context, uri).substringBeforeLast('.')).ifBlank { "photo" }
        val id = UUID.randomUUID().toString()
        val dest = File(attachmentsDir(context), "${id}_$name.jpg")
        // The full image is written before the thumbnail is taken, and the thumbnail is made from
        // the already scaled bitmap, which thumbB64Of shrinks again to a 200 px edge.
        FileOutputStream(dest).use { scaled.compress(Bitmap.CompressFormat.JPEG, IMAGE_JPEG_QUALITY, it) }
        val thumb = thumbB64Of(scaled)
        // Recycling comes after the thumbnail is built; decoded is recycled separately only when
        // scaling produced a new bitmap, so the same bitmap is never recycled twice.
        if (scaled !== decoded) decoded.recycle()
        scaled.recycle()
        // sizeBytes is the length of the re-encoded JPEG on disk, not the size of the source file.
        dest to AttachmentMeta(
            kind = AttachmentMeta.KIND_IMAGE, fileId = id, name = "$name.jpg", mime = "image/jpeg",
            sizeBytes = dest.length(), thumbB64 = thumb,
        )
    } catch (_: Exception) {
        null
    }
    }

    fun importVideo(context: Context, uri: Uri): Pair<File, AttachmentMeta>? = try {
        // sizeOf returns 0 when the size is unknown, so such files pass this check and depend on
        // copyCapped's streaming cap.
        if (sizeOf(context, uri) > MAX_FILE_BYTES) null
        else {
            val name = displayName(context, uri)
            val id = UUID.randomUUID().toString()
            // The stored file name is the UUID, an underscore and the sanitized name (for example,
            // "my clip (1).mp4" becomes "my_clip__1_.mp4", at most 48 characters), while the meta
            // keeps the raw display name; fileId matches the UUID prefix.
            val dest = File(attachmentsDir(context), "${id}_${sanitize(name)}")
            if (!copyCapped(context, uri, dest)) null // size changed / exceeded underneath us
            else {
                // A null provider type falls back to "video/mp4"; videoThumbB64 adds a preview or
                // null.
                val mime = context.contentResolver.getType(uri) ?: "video/mp4"
                dest to AttachmentMeta(
                    kind = AttachmentMeta.KIND_VIDEO, fileId = id, name = name, mime = mime, sizeBytes = dest.length(),
                    thumbB64 = videoThumbB64(context, uri),
                )
            }
        }
    } catch (_: Exception) {
        null
    }

    fun importDocument(context: Context, uri: Uri): Pair<File, AttachmentMeta>? = try {
        if (sizeOf(context, uri) > MAX_FILE_BYTES) null
        else {
            val name = displayName(context, uri)
            val id = UUID.randomUUID().toString()
            val dest = File(attachmentsDir(context), "${id}_${sanitize(name)}")
            if (!copyCapped(context, uri, dest)) null // size changed / exceeded underneath us
            else {
                // This follows the same path as importVideo, except that there is no thumbnail and
                // an unknown type becomes the generic binary MIME type.
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                dest to AttachmentMeta(
                    kind = AttachmentMeta.KIND_DOCUMENT, fileId = id, name = name, mime = mime, sizeBytes = dest.length(),
                )
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * These metas get a fresh UUID as fileId even though no file exists for them.
     */
    fun locationMeta(latitude: Double, longitude: Double): AttachmentMeta = AttachmentMeta(
        kind = AttachmentMeta.KIND_LOCATION, fileId = UUID.randomUUID().toString(), name = "Location",
        lat = latitude, lon = longitude,
    )

    fun contactMeta(name: String, phone: String): AttachmentMeta = AttachmentMeta(
        kind = AttachmentMeta.KIND_CONTACT, fileId = UUID.randomUUID().toString(), name = name,
        contactName = name, contactPhone = phone,
    )

    /** Human-readable byte count, e.g. "3.2 MB". */
    fun humanSize(bytes: Long): String {
        val kb = 1024.0
        // Locale.US keeps "." as the decimal separator. Example: 3_355_443 bytes gives "3.2 MB",
        // and 1536 bytes gives "2 KB" because %.0f rounds 1.5 up.
        return when {
            bytes >= kb * kb * kb -> "%.1f GB".format(Locale.US, bytes / (kb * kb * kb))
            bytes >= kb * kb -> "%.1f MB".format(Locale.US, bytes / (kb * kb))
            bytes >= kb -> "%.0f KB".format(Locale.US, bytes / kb)
            else -> "$bytes B"
        }
    }

    // --- internals -------------------------------------------------------------

    fun displayName(context: Context, uri: Uri): String {
        // file: URIs have no provider to ask, so the last path segment is used directly.
        if (uri.scheme == "file") return uri.lastPathSegment ?: "file"
        var name: String? = null
        try {
            // A failed query is ignored, and the name falls back to the last path segment, then to
            // "file".
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) name = c.getString(0) }
        } catch (_: Exception) {
        }
        return name ?: (uri.lastPathSegment ?: "file")
    }

    private fun sizeOf(context: Context, uri: Uri): Long {
        // 0 (unknown) is accepted here; the authoritative cap is enforced in copyCapped.
        try {
            // The return inside the inline use block exits sizeOf directly; an empty cursor or a
            // NULL column gives 0.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
            }
        } catch (_: Exception) {
        }
        return 0L
    }

    /**
     * Stream [uri] into [dest], aborting (and deleting the partial file) as soon as
     * more than [MAX_FILE_BYTES] have been read. This is the hard cap for
     * providers whose OpenableColumns.SIZE is wrong or missing. Returns true only
     * if the whole file was copied within the cap.
     */
    private fun copyCapped(context: Context, uri: Uri, dest: File): Boolean {
        // When the provider gives no stream, we return false before dest is created.
        val input = context.contentResolver.openInputStream(uri) ?: return false
        var written = 0L
        var tooBig = false
        try {
            input.use { ins ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        written += n
                        // The byte count is checked before writing, so the chunk that crosses the
                        // cap is never written; exactly 64 MiB is accepted, and 64 MiB plus one
                        // byte is rejected.
                        if (written > MAX_FILE_BYTES) { tooBig = true; break }
                        out.write(buf, 0, n)
                    }
                }
            }
        } catch (t: Throwable) {
            dest.delete() // a copy that failed partway leaves no truncated file behind
            throw t
        }
        if (tooBig) {
            dest.delete() // never leave an over-cap (or truncated-and-kept) file behind
            return false
        }
        return true
    }

    private const val COPY_BUFFER_BYTES = 64 * 1024

    /** Largest power-of-two sample size that keeps the decoded edge >= [maxEdge]. */
    private fun sampleSizeFor(width: Int, height: Int, maxEdge: Int): Int {
        var sample = 1
        var edge = max(width, height)
        // Halving continues only while the half is still at least maxEdge: a 2560 edge gives
        // sample 2 (1280), a 2559 edge gives sample 1, and images already under maxEdge stay at 1.
        while (edge / 2 >= maxEdge) {
            sample *= 2
            edge /= 2
        }
        return sample
    }

    /** Returns [src] unchanged if its long edge <= [maxEdge], else a scaled copy (caller recycles both). */
    private fun scaleToMaxEdge(src: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = max(src.width, src.height)
        if (longEdge <= maxEdge) return src
        val s = maxEdge.toFloat() / longEdge
        // coerceAtLeast(1) keeps extreme shapes valid: 5000x2 scales by 0.256 to 1280x0.512, which
        // truncates to 0 and becomes 1.
        val w = (src.width * s).toInt().coerceAtLeast(1)
        val h = (src.height * s).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    /** Small base64 JPEG thumbnail for [bitmap], or null if it can't fit the meta budget. */
    private fun thumbB64Of(bitmap: Bitmap): String? {
        val t = scaleToMaxEdge(bitmap, THUMB_EDGE)
        // First try the standard quality; if that still doesn't fit the
        // size budget, re-encode once at the lower fallback quality.
        var b64 = jpegBase64(t, THUMB_QUALITY)
        // One retry at quality 35 is the only fallback; there is no further shrinking.
        if (b64.length > THUMB_MAX_B64_CHARS) b64 = jpegBase64(t, THUMB_FALLBACK_QUALITY)
        // Only the temporary scaled copy is recycled here; the caller still owns bitmap.
        if (t !== bitmap) t.recycle()
        // Returns null if even the fallback encoding is over 8000 characters.
        return b64.takeIf { it.length <= THUMB_MAX_B64_CHARS }
    }

    private fun jpegBase64(bitmap: Bitmap, quality: Int): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP leaves out line breaks, so the length checked against the budget counts only
        // base64 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Grab a frame near t=0 of a video URI as a small thumbnail; null on any failure. */
    private fun videoThumbB64(context: Context, uri: Uri): String? = try {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // getFrameAtTime may return null, for example for a stream with no video track; that
            // gives a null thumbnail.
            val frame = mmr.getFrameAtTime(0L)
            frame?.let { b ->
                val b64 = thumbB64Of(b)
                // The frame belongs to this function and is recycled once the thumbnail string
                // exists, because thumbB64Of recycles only its own scaled copy.
                b.recycle()
                b64
            }
        } finally {
            try {
                // Release runs even if decoding throws, and its own exceptions are swallowed so
                // they cannot replace the result or the original error.
                mmr.release()
            } catch (_: Exception) {
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Allow only a safe filename character set so the name can never do path damage. */
    private fun sanitize(name: String): String =
        name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(48).ifBlank { "file" }
}
