/*
 * Runs a foreground microphone service that holds at most one session. The identity in the start
 * intent's extras builds a message store, transports, audio pipeline, engine and file transfer,
 * all reporting events into the store. A later start with an equal identity keeps the session,
 * while a different identity tears it down and opens a new one. In-process UI binds and reads the
 * current session's parts through nullable getters, which return null between sessions. endSession
 * closes everything in a fixed order, with the store last.
 */
package com.selvinex.ptt.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.selvinex.ptt.R
import com.selvinex.ptt.core.api.AttachmentTransfer
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.EngineState
import com.selvinex.ptt.core.api.EventSink
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.MessageHistory
import com.selvinex.ptt.core.api.PttEngine
import com.selvinex.ptt.core.audio.AudioPipelineImpl
import com.selvinex.ptt.core.audio.BurstRecorder
import com.selvinex.ptt.core.audio.CompositeTap
import com.selvinex.ptt.core.files.FileTransferManager
import com.selvinex.ptt.core.floor.FloorControllerImpl
import com.selvinex.ptt.core.mesh.MeshRouter
import com.selvinex.ptt.core.store.MessageStore
import com.selvinex.ptt.core.transcribe.VoskTranscriber
import com.selvinex.ptt.core.transport.CloudTransport
import com.selvinex.ptt.core.transport.NearbyMeshTransport
import com.selvinex.ptt.core.transport.TransportManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

/**
 * Foreground service that owns one walkie-talkie session (store, transports, audio, engine and
 * file transfer) for the identity it was started with. The UI binds through [LocalBinder].
 */
class PttService : Service() {

    /**
     * Returns the service object itself, so this binder only serves clients in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: PttService get() = this@PttService
    }

    /**
     * Groups everything that endSession must shut down.
     */
    private class Session(
        val identity: Identity,
        val store: MessageStore,
        val tap: CompositeTap,
        val engine: PttEngine,
        val files: FileTransferManager,
        val scope: CoroutineScope,
    )

    private val binder = LocalBinder()
    /**
     * Volatile because bound clients read it from their own threads through the getters below.
     */
    @Volatile private var session: Session? = null

    val engineOrNull: PttEngine? get() = session?.engine
    val engineState: StateFlow<EngineState>? get() = session?.engine?.state
    val historyOrNull: MessageHistory? get() = session?.store
    val filesOrNull: AttachmentTransfer? get() = session?.files

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, reuses the running session's identity. With
        // neither an intent identity nor a session, the service asks not to be restarted.
        val identity = intent?.let(::identityOf) ?: session?.identity ?: return START_NOT_STICKY
        // Foreground is entered on every start command, before any session work, as
        // startForegroundService requires.
        startInForeground(identity)
        // A start with another identity (channel switch, new name) replaces the session.
        if (session?.identity != identity) {
            endSession()
            session = openSession(identity)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        endSession()
        super.onDestroy()
    }

    private fun openSession(identity: Identity): Session {
        val store = MessageStore(this)
        // Chats and voice bursts reported by the engine are written straight to the store. Voice
        // entries are filed under this session's channelId.
        val sink = object : EventSink {
            override fun onChat(message: ChatMessage) { store.appendChat(message) }
            override fun onVoiceBurst(
                senderId: Int, senderName: String, durationMs: Long,
                outgoing: Boolean, timestampMs: Long, burstKey: String,
            ) {
                store.appendVoice(identity.channelId, senderId, senderName, durationMs, outgoing, timestampMs, burstKey)
            }
        }
        val coordinator = TransportManager(
            this,
            NearbyMeshTransport(this, MeshRouter()),
            CloudTransport(this, CLOUD_URL),
        )
        // SupervisorJob keeps one failed child coroutine from cancelling the others. The floor
        // controller and the file transfer share this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tap = CompositeTap(BurstRecorder(this), VoskTranscriber(this) { key, text -> store.setTranscript(key, text) })
        val engine = PttEngine(
            audio = AudioPipelineImpl(this),
            coordinator = coordinator,
            sink = sink,
            transcriber = tap,
            floorFactory = { send, events -> FloorControllerImpl(scope, identity, send, events) },
        )
        val files = FileTransferManager(this, scope, { identity }, coordinator, sink, store)
        // The file transfer is attached before the engine is started.
        engine.attachFileTransfer(files)
        engine.start(identity)
        // The VOX switch is kept in prefs, so a new session listens as the switch shows.
        engine.voxEnabled = getSharedPreferences("cohort_prefs", MODE_PRIVATE).getBoolean("vox_enabled", false)
        return Session(identity, store, tap, engine, files, scope)
    }

    private fun endSession() {
        val s = session ?: return
        // Cleared first, so the getters stop handing out parts that are being shut down.
        session = null
        s.engine.shutdown()
        s.files.shutdown()
        s.tap.release()
        s.scope.cancel()
        // The store closes last because the sink, the transcriber callback and the file transfer
        // all write into it.
        s.store.close()
    }

    private fun startInForeground(identity: Identity) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists makes no new channel, so this can run on
        // every start.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Walkie-talkie", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Cohort is on duty")
            .setContentText("Channel ${identity.channelName} · ${identity.displayName}")
            .setOngoing(true)
            .build()
        // From Android 11 (R) on, the microphone service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val CLOUD_URL = "wss://relay.example/ptt"
        private const val CHANNEL_ID = "ptt"
        private const val NOTIFICATION_ID = 1

        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_NAME = "display_name"
        private const val EXTRA_CHANNEL_ID = "channel_id"
        private const val EXTRA_CHANNEL = "channel_name"
        private const val EXTRA_PRIORITY = "priority"

        /**
         * The identity travels as intent extras, and identityOf reads the same keys back.
         */
        fun start(context: Context, identity: Identity) {
            val intent = Intent(context, PttService::class.java)
                .putExtra(EXTRA_USER_ID, identity.userId)
                .putExtra(EXTRA_NAME, identity.displayName)
                .putExtra(EXTRA_CHANNEL_ID, identity.channelId)
                .putExtra(EXTRA_CHANNEL, identity.channelName)
                .putExtra(EXTRA_PRIORITY, identity.priority)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Stopping leads to onDestroy, which ends the session.
            context.stopService(Intent(context, PttService::class.java))
        }

        private fun identityOf(intent: Intent): Identity? {
            // An intent without a name or channel name carries no identity. The numeric extras
            // default to 0 when absent.
            val name = intent.getStringExtra(EXTRA_NAME) ?: return null
            val channel = intent.getStringExtra(EXTRA_CHANNEL) ?: return null
            return Identity(
                userId = intent.getIntExtra(EXTRA_USER_ID, 0),
                displayName = name,
                channelId = intent.getIntExtra(EXTRA_CHANNEL_ID, 0),
                channelName = channel,
                priority = intent.getIntExtra(EXTRA_PRIORITY, 0),
            )
        }
    }
}
