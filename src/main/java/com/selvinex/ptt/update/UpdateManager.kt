/*
 * Fetches a JSON manifest over HTTPS on the IO dispatcher and compares this build's version code
 * with the manifest's minimum. Every outcome becomes one of the three UpdateCheck cases for the
 * caller to switch on.
 */
package com.selvinex.ptt.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Outcome of [UpdateManager.check]. */
sealed class UpdateCheck {
    data class UpToDate(val currentVersion: String) : UpdateCheck()
    data class UpdateRequired(val info: UpdateInfo) : UpdateCheck()
    data class Unreachable(val reason: String) : UpdateCheck()
}

/** The update server's manifest: the latest version, the oldest version code still allowed, the APK. */
data class UpdateInfo(val versionName: String, val minVersionCode: Int, val url: String)

/**
 * Asks the update server whether this build may still run. An update is
 * required when [VERSION_CODE] is below the manifest's minVersionCode.
 */
object UpdateManager {
    const val VERSION_NAME = "0.8.1"
    const val VERSION_CODE = 11
    private const val MANIFEST_URL = "https://updates.example/cohort/version.json"

    /**
     * Built on first use, so the client only exists once a check is made.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /** Any failure (I/O, HTTP status, malformed manifest) comes back as [UpdateCheck.Unreachable]. */
    suspend fun check(): UpdateCheck = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(MANIFEST_URL).build()
            // use closes the response whether the block returns or throws.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext UpdateCheck.Unreachable("HTTP ${response.code}")
                // A missing body becomes an empty string, which JSONObject rejects, so it also
                // ends as Unreachable. A missing or mistyped key throws the same way.
                val json = JSONObject(response.body?.string().orEmpty())
                val info = UpdateInfo(
                    versionName = json.getString("versionName"),
                    minVersionCode = json.getInt("minVersionCode"),
                    url = json.getString("url"),
                )
                // Equal codes pass: with VERSION_CODE 11, a minVersionCode of 11 gives UpToDate
                // and 12 gives UpdateRequired.
                if (VERSION_CODE < info.minVersionCode) UpdateCheck.UpdateRequired(info)
                else UpdateCheck.UpToDate(VERSION_NAME)
            }
        } catch (e: Exception) {
            UpdateCheck.Unreachable(e.message ?: e.javaClass.simpleName)
        }
    }
}
