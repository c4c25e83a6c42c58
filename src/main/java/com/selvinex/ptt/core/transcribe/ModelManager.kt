package com.selvinex.ptt.core.transcribe

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Opt-in on-device transcription setup: the enabled flag, the selected language,
 * and the per-language Vosk model install. Nothing here downloads the model on
 * its own; [download] only runs when called.
 *
 * Models are per-language. Each selectable language loads a different model
 * from [modelDir].
 */
object ModelManager {
    private const val TAG = "CohortPTT"
    private const val PREFS_NAME = "cohort_prefs"
    private const val KEY_ENABLED = "transcription_enabled"
    private const val KEY_LANGUAGE = "transcription_lang"
    private const val TMP_ZIP_NAME = "vosk-model-download.zip"
    // Written last after a successful unzip; a directory without it is a partial
    // extract. See the download() KDoc.
    private const val COMPLETE_MARKER = ".complete"

    // Download progress spans 0-DOWNLOAD_PROGRESS_MAX; unzip continues to 100.
    private const val DOWNLOAD_PROGRESS_MAX = 90

    // Buffer size for the download copy loop.
    private const val COPY_BUFFER_BYTES = 65536

    // A user-selectable transcription language. [code] keys the prefs value, the model
    // directory (`vosk-model-<code>`), and the model URL slug — so it must stay filesystem-
    // and URL-safe. [label] is what the Settings picker shows.
    data class Language(val code: String, val label: String)

    // Supported models. Each gets its own model zip (vosk-<code>.zip) and modelDir.
    val LANGUAGES: List<Language> = listOf(
        Language("en-in", "English (India)"),
        Language("en-us", "English (US)"),
        Language("hi", "हिन्दी · Hindi"),
    )

    /**
     * Built on first use, so the client only exists once a download is requested.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    // Defaults to English (India); flip it with [setLanguage].
    fun selectedLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "en-in") ?: "en-in"

    /**
     * The code is stored as given; modelDir(), the download URL and isModelReady() all follow it
     * from the next call.
     */
    fun setLanguage(context: Context, code: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, code).apply()
    }

    private fun modelUrl(context: Context): String =
        "https://downloads.example/models/vosk-${selectedLanguage(context)}.zip"

    // Per-language install dir, so several models coexist on disk.
    fun modelDir(context: Context): File = File(context.filesDir, "vosk-model-${selectedLanguage(context)}")

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    // True only when the per-language model is fully installed — the marker is
    // written at the very end of download(). A directory without the marker is a
    // partial/interrupted install, so the only safe answer is "not ready".
    fun isModelReady(context: Context): Boolean {
        val dir = modelDir(context)
        return dir.isDirectory && File(dir, COMPLETE_MARKER).isFile
    }

    /**
     * Downloads this language's model zip and unzips it into [modelDir]. Existing model
     * dirs are replaced. Progress 0-100. Runs on the IO dispatcher; returns whether the
     * install succeeded.
     *
     * Atomicity: the model extracts directly into modelDir(), so a killed or
     * failed install can leave a partial directory behind. download() clears
     * modelDir() before extracting and after a failure, and writes the
     * [COMPLETE_MARKER] file only after a fully successful extract — a missing
     * marker means "do not load".
     */
    suspend fun download(context: Context, onProgress: (Int) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
        val zipFile = File(context.cacheDir, TMP_ZIP_NAME)
        // Resolved once, so the cleanup, the extract and the marker all use the same directory.
        val target = modelDir(context)
        var ok = false
        try {
            onProgress(0)
            downloadZip(context, zipFile, onProgress)
            // Clear any previous install (and any partial extract) at the target
            // before unzipping, so stale files don't survive a re-download.
            target.deleteRecursively()
            unzip(zipFile, target, onProgress)
            // Only now is the model complete and loadable.
            File(target, COMPLETE_MARKER).writeText("ok")
            onProgress(100)
            Log.i(TAG, "Vosk model installed at ${target.absolutePath}")
            ok = true
        } catch (e: Exception) {
            Log.w(TAG, "Vosk model download/install failed", e)
            // A partial install must not be treated as valid.
            target.deleteRecursively()
        } finally {
            // The temp zip is removed on both success and failure; only the extracted model stays.
            zipFile.delete()
        }
        ok
    }

    /** Removes the downloaded model. */
    fun delete(context: Context) {
        // Removes only the currently selected language's model; other languages stay installed.
        modelDir(context).deleteRecursively()
    }

    private fun downloadZip(context: Context, dest: File, onProgress: (Int) -> Unit) {
        // Streams the (potentially large) model zip to disk and reports 0-90% progress.
        val request = Request.Builder().url(modelUrl(context)).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} downloading model")
            val body = response.body ?: throw IOException("Empty model response body")
            val total = body.contentLength()
            var received = 0L
            var lastPct = -1
            body.byteStream().use { input ->
                FileOutputStream(dest).use { out ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        received += n
                        // Unknown length (<= 0) reports no download progress.
                        if (total > 0) {
                            // Computed in Long before toInt so large sizes don't overflow; 45 MB
                            // of 90 MB gives 45. The clamp covers bodies longer than the declared
                            // length.
                            val pct = (DOWNLOAD_PROGRESS_MAX * received / total).toInt()
                                .coerceIn(0, DOWNLOAD_PROGRESS_MAX)
                            // Reports only on a change of percentage, not once per 64 KB buffer.
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
        }
    }

    @Suppress("ThrowsCount")
    private fun unzip(zipFile: File, targetDir: File, onProgress: (Int) -> Unit) {
        // First pass: count entries and detect a single top-level folder to strip.
        var entryCount = 0
        var allNested = true
        val topLevelNames = HashSet<String>()
        // ZipInputStream gives no entry count up front, so this first full pass exists only to
        // count entries for progress and to find the prefix.
        ZipInputStream(FileInputStream(zipFile).buffered()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                entryCount++
                val name = entry.name.replace('\\', '/')
                // A name with no '/' is a root-level file, so the zip has no common wrapper
                // folder.
                if (!name.contains('/')) allNested = false
                topLevelNames.add(name.substringBefore('/'))
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
        if (entryCount == 0) throw IOException("Model zip is empty")
        // Strips the single wrapping folder only when every entry sits under the same top-level
        // name, so "vosk-model-x/am/final.mdl" extracts as "am/final.mdl". One root-level file
        // anywhere disables stripping.
        val stripPrefix = if (allNested && topLevelNames.size == 1) "${topLevelNames.first()}/" else ""

        // mkdirs() returns false when the directory already exists, so only a missing directory is
        // an error.
        if (!targetDir.mkdirs() && !targetDir.isDirectory) {
            throw IOException("Cannot create ${targetDir.absolutePath}")
        }
        val targetCanonical = targetDir.canonicalFile
        var extracted = 0
        var lastPct = -1
        // Second pass: extract, rejecting entries that resolve outside targetDir.
        ZipInputStream(FileInputStream(zipFile).buffered()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val relativeName = entry.name.replace('\\', '/').removePrefix(stripPrefix)
                // After stripping, the wrapper folder's own entry ("vosk-model-x/") becomes empty
                // and is skipped.
                if (relativeName.isNotEmpty()) {
                    val outFile = File(targetDir, relativeName).canonicalFile
                    // The separator is appended so a sibling such as "vosk-model-en-in2" can't
                    // pass the prefix test; an entry resolving to targetDir itself is allowed.
                    val escapes = outFile != targetCanonical &&
                        !outFile.path.startsWith(targetCanonical.path + File.separator)
                    if (escapes) throw IOException("Zip entry escapes target dir: ${entry.name}")
                    if (entry.isDirectory) {
                        if (!outFile.mkdirs() && !outFile.isDirectory) {
                            throw IOException("Cannot create ${outFile.absolutePath}")
                        }
                    } else {
                        // File entries can appear without their directory entries, so parents are
                        // created here.
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { out -> zin.copyTo(out) }
                    }
                }
                zin.closeEntry()
                extracted++
                val pct = (extracted * 10 / entryCount + DOWNLOAD_PROGRESS_MAX).coerceIn(DOWNLOAD_PROGRESS_MAX, 100)
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(pct)
                }
                entry = zin.nextEntry
            }
        }
    }
}
