package com.selvinex.ptt.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvinex.ptt.core.audio.BurstRecorder

/**
 * Plays locally-recorded burst audio persisted by `BurstRecorder`. One player
 * at a time — tapping another burst while a different one plays switches to it.
 */
class VoicePlayer(private val context: Context) {
    /** The burstKey currently playing, or null. */
    var playingKey by mutableStateOf<String?>(null)
        /**
         * Compose state, so changes recompose readers; only toggle() and stop() assign it.
         */
        private set

    private var mediaPlayer: MediaPlayer? = null

    fun hasRecording(burstKey: String?): Boolean =
        burstKey != null && BurstRecorder.fileFor(context, burstKey).exists()

    fun toggle(burstKey: String) {
        if (playingKey == burstKey) {
            stop()
            return
        }
        // Releasing the old player first keeps at most one MediaPlayer alive.
        stop()
        val file = BurstRecorder.fileFor(context, burstKey)
        if (!file.exists()) return
        try {
            val player = MediaPlayer()
            // Stored first, so the error path's stop() releases a player that fails below.
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(file.absolutePath)
            // On completion, playingKey returns to null so the UI shows the burst as idle.
            player.setOnCompletionListener { this@VoicePlayer.stop() }
            // prepare() is synchronous. A bad file throws here and is caught below.
            player.prepare()
            player.start()
            playingKey = burstKey
        } catch (t: Throwable) {
            Log.w("CohortPTT", "voice replay failed for $burstKey", t)
            stop()
        }
    }

    fun stop() {
        try {
            // stop() throws IllegalStateException when the player is not in a stoppable state.
            // Swallowing it lets release() still run.
            mediaPlayer?.stop()
        } catch (_: IllegalStateException) {
        }
        mediaPlayer?.release()
        mediaPlayer = null
        playingKey = null
    }
}
