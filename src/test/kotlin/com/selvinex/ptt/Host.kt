/*
 * Plays the phone around the app under Robolectric. Host sets the JVM's TLS and proxy properties,
 * drives the paused main looper alongside real time, and starts or binds PttService as the
 * platform would. AppHost answers the app's service and permission requests each time pump runs.
 * Peer assembles a second device from the same classes with its own storage through DeviceContext.
 * Mic and Speaker install global hooks into Robolectric's audio shadows, so a test calls install
 * first, queues microphone sources and then reads back what each thread wrote. Recorder keeps a
 * flow's values for later assertions.
 */
package com.selvinex.ptt

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.EventSink
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.PttConstants
import com.selvinex.ptt.core.api.PttEngine
import com.selvinex.ptt.core.audio.AudioPipelineImpl
import com.selvinex.ptt.core.audio.BurstRecorder
import com.selvinex.ptt.core.audio.CompositeTap
import com.selvinex.ptt.core.files.FileTransferManager
import com.selvinex.ptt.core.floor.FloorControllerImpl
import com.selvinex.ptt.core.mesh.MeshRouter
import com.selvinex.ptt.core.service.PttService
import com.selvinex.ptt.core.store.MessageStore
import com.selvinex.ptt.core.transport.CloudTransport
import com.selvinex.ptt.core.transport.NearbyMeshTransport
import com.selvinex.ptt.core.transport.TransportManager
import com.selvinex.ptt.stubs.CloudStandIn
import com.selvinex.ptt.ui.CohortPrefs
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.PI
import kotlin.math.sin

/** What the Android host does for the app under Robolectric (NOTES section 5), and the devices' audio ends. */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Written once, when Host is first used, and reused by every later cloud() call.
     */
    private val trustStore = CloudStandIn().writeTrustStore(File.createTempFile("cloud", ".p12"))

    // Before anything of the app's builds an OkHttpClient: it trusts the stand-ins' CA and reaches no other host.
    init {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The cloud therefore starts out unreachable until a test calls cloud().
        noCloud()
    }

    /** Until the cloud stand-in runs, every cloud attempt goes to a closed loopback port. */
    fun noCloud() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
    }

    /** Starts the cloud stand-in and points this JVM at it. */
    fun cloud(models: File? = null, update: CloudStandIn.UpdateManifest? = null): CloudStandIn {
        val cloud = CloudStandIn(models, update).start()
        cloud.installJvmProperties(trustStore)
        return cloud
    }

    /** Runs main-looper work (Nearby callbacks, UI) until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before each tick, so an already-true condition returns at once.
        // On timeout, check throws IllegalStateException naming what was awaited.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            tick()
        }
    }

    /** Runs main-looper work for [ms], for what must not happen meanwhile. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) tick()
    }

    /** Ten milliseconds pass on the main looper's clock (delays on the main thread fire) and in real time. */
    fun tick() {
        // Robolectric's main looper is paused, so its clock only moves here. The real sleep gives
        // the capture, playout and network threads time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }

    /** Creates and starts the service the app asked for, and registers its binder for bindService. */
    fun hostStartedService(): PttService? {
        // Reading nextStartedService removes that intent, so each start is hosted once. Null means
        // the app started nothing.
        val intent = shadowOf(app).nextStartedService ?: return null
        // Flags 0 and start id 1 are used because a freshly built service always gets the first
        // start id.
        val service = Robolectric.buildService(PttService::class.java, intent).create().startCommand(0, 1).get()
        // Registers the binder so the app's bindService receives this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(intent))
        return service
    }

    fun startService(identity: Identity): PttService {
        PttService.start(app, identity)
        // Throws when the start did not reach the application.
        return hostStartedService()!!
    }
}

/**
 * The phone around the app: it answers the app's permission requests as a user who says [grant], and hosts
 * PttService: the app binds without auto-create, so a created service waits for its start and its binder is registered.
 */
class AppHost(var grant: Boolean = true) {
    private var controller: ServiceController<PttService>? = null
    /**
     * The last permission request already answered. It is compared by reference, so each request
     * is answered exactly once.
     */
    private var answered: Any? = null
    /**
     * Grows with each delivered start, as the platform's start ids do.
     */
    private var startId = 0
    val service: PttService? get() = controller?.get()

    init {
        // The platform creates the manifest's providers at process start; Robolectric does not.
        // (ML Kit's context outlives a test, so a second setup in the same sandbox is refused.)
        runCatching { Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.selvinex.ptt.mlkitinitprovider") }
        prepare()
    }

    private fun prepare() {
        // The service is created but receives no start command, so it has no session until the app
        // starts it.
        val c = Robolectric.buildService(PttService::class.java).create()
        shadowOf(Host.app).setComponentNameAndServiceForBindService(ComponentName(Host.app, PttService::class.java), c.get().onBind(null))
        controller = c
    }

    /** Handles what the app asked of the phone since the last call. */
    fun pump(activity: Activity? = null) {
        val app = shadowOf(Host.app)
        // A stop destroys the service, which ends its session, and hosts a freshly created one, so
        // a later bind gets a new instance.
        if (app.nextStoppedService != null) { controller?.destroy(); prepare() }
        // The start intent goes to the current service with the next start id.
        app.nextStartedService?.let { controller!!.withIntent(it).startCommand(0, ++startId) }
        val request = activity?.let { shadowOf(it).lastRequestedPermission }
        if (request != null && request !== answered) {
            answered = request
            // The package manager's record and the activity's callback get the same answer,
            // applied to every permission in the request.
            if (grant) app.grantPermissions(*request.requestedPermissions) else app.denyPermissions(*request.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    fun close() { controller?.destroy(); controller = null }
}

/** Outer rule for a MainActivity rule: the user was provisioned and said yes to the permissions before launch. */
fun provisioned(name: String = "Alice", channel: String = "ops", before: () -> Unit = Host::noCloud): TestRule = object : ExternalResource() {
    override fun before() {
        before()
        // Saved before the activity launches, as a provisioned user's name and channel.
        CohortPrefs.save(Host.app, name, channel)
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }
}

/** Waits on the app's screen while the phone around it does its part. */
fun AndroidComposeTestRule<*, MainActivity>.await(host: AppHost, timeoutMs: Long = 10_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { host.pump(activity); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }

fun AndroidComposeTestRule<*, MainActivity>.awaitText(host: AppHost, text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    await(host, timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A second device in this JVM: its own storage and radios, the app's own classes joined as PttService joins them. */
class Peer(val identity: Identity, mesh: Boolean = true, base: Context = Host.app) {
    /**
     * Storage is keyed by userId, so two peers with the same userId would share files, databases
     * and prefs.
     */
    val context = DeviceContext(base, identity.userId)
    val store = MessageStore(context)
    val chats = CopyOnWriteArrayList<ChatMessage>()
    private val sink = object : EventSink {
        override fun onChat(message: ChatMessage) { chats += message; store.appendChat(message) }
        override fun onVoiceBurst(senderId: Int, senderName: String, durationMs: Long, outgoing: Boolean, timestampMs: Long, burstKey: String) {
            store.appendVoice(identity.channelId, senderId, senderName, durationMs, outgoing, timestampMs, burstKey)
        }
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val cloud = CloudTransport(context, PttService.CLOUD_URL)
    private val meshTransport = NearbyMeshTransport(context, MeshRouter())
    val coordinator = TransportManager(context, meshTransport, cloud)
    /**
     * This tap records bursts but does not transcribe.
     */
    val engine = PttEngine(AudioPipelineImpl(context), coordinator, sink, CompositeTap(BurstRecorder(context)),
        floorFactory = { send, events -> FloorControllerImpl(scope, identity, send, events) })
    val files = FileTransferManager(context, scope, { identity }, coordinator, sink, store)

    init {
        engine.attachFileTransfer(files)
        engine.start(identity)
        // A device out of radio range: its mesh radio is off.
        if (!mesh) meshTransport.stop()
    }

    fun close() {
        // Same teardown order as the service's endSession, except there is no tap to release.
        engine.shutdown()
        files.shutdown()
        scope.cancel()
        store.close()
    }
}

/** A device's private storage inside the one test application. */
class DeviceContext(base: Context, device: Int) : ContextWrapper(base) {
    /**
     * Each device gets a sibling directory of the app's files dir, such as device-7 for userId 7.
     */
    private val root = File(base.filesDir.parentFile, "device-$device")
    /**
     * Returning this keeps code that asks for the application context inside the device's own
     * storage.
     */
    override fun getApplicationContext(): Context = this
    override fun getFilesDir() = File(root, "files").apply { mkdirs() }
    override fun getCacheDir() = File(root, "cache").apply { mkdirs() }
    /**
     * Only the parent directory is created, and the database file is left to whoever opens it.
     */
    override fun getDatabasePath(name: String) = File(root, "databases/$name").apply { parentFile!!.mkdirs() }
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("device-${root.name}-$name", mode)
}

/** Every value [flow] emits from now on. */
class Recorder<T>(flow: Flow<T>) {
    val items = CopyOnWriteArrayList<T>()
    /**
     * Unconfined runs the collector on the launching thread up to its first suspension, so
     * collection is already active when the constructor returns.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    init { scope.launch { flow.collect { items += it } } }

    fun stop() = scope.cancel()
}

/** Microphones: each new AudioRecord takes the next queued source (silence when none is queued). */
object Mic {
    private val queued = ConcurrentLinkedQueue<ShadowAudioRecord.AudioRecordSource>()
    private val byRecord = Collections.synchronizedMap(IdentityHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>())

    fun install() {
        queued.clear()
        byRecord.clear()
        // getOrPut ties each AudioRecord to one source for its lifetime, so repeated lookups for
        // the same recorder keep its place in the frames.
        ShadowAudioRecord.setSourceProvider { r -> byRecord.getOrPut(r) { queued.poll() ?: Frames(emptyList()) } }
    }

    fun next(source: ShadowAudioRecord.AudioRecordSource) { queued += source }

    /** How many microphones are open right now. */
    fun open(): Int = synchronized(byRecord) { byRecord.keys.count { it.recordingState == AudioRecord.RECORDSTATE_RECORDING } }

    /** Serves [frames] one per frame time, as a real microphone paces them, then silence. */
    class Frames(private val frames: List<ByteArray>) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile so a test thread can watch how many frames the capture thread has taken.
         */
        @Volatile var served = 0
        private var current = ByteArray(0)
        private var pos = 0
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // A new frame is loaded only when the current one is used up, after a frame-time
            // sleep. The first read loads frame 0 because current starts empty.
            if (pos == current.size) {
                Thread.sleep(PttConstants.FRAME_MS.toLong())
                // Past the end of the list, every frame is all zeros.
                current = frames.getOrNull(served) ?: ByteArray(PttConstants.PCM_FRAME_BYTES)
                served++
                pos = 0
            }
            // A read never crosses into the next frame, so a caller asking for more gets a short
            // count and reads again.
            val n = minOf(sizeInBytes, current.size - pos)
            System.arraycopy(current, pos, audioData, offsetInBytes, n)
            pos += n
            return n
        }
    }

    /** Frame [index] of a loud 440 Hz tone whose first sample carries the index. */
    fun toneFrame(index: Int): ByteArray {
        val out = ByteArray(PttConstants.PCM_FRAME_BYTES)
        for (i in 0 until PttConstants.SAMPLES_PER_FRAME) {
            // Sample 0 holds the raw index. The other samples are a sine scaled by 12000, so they
            // stay within ±12000.
            val s = if (i == 0) index else (sin(2 * PI * 440 * (index * 320 + i) / 16000) * 12000).toInt()
            // Each sample is stored low byte first.
            out[2 * i] = s.toByte(); out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }

    fun indexOf(frame: ByteArray): Int? =
        ((frame[0].toInt() and 0xFF) or (frame[1].toInt() shl 8)).takeIf { frame.size == PttConstants.PCM_FRAME_BYTES && it in 0..9999 && frame.contentEquals(toneFrame(it)) }
}

/** Every speaker: what each thread wrote, in order. */
object Speaker {
    /**
     * The thread name separates voice playout from the tone worker.
     */
    class Write(val thread: String, val pcm: ByteArray)
    val writes = CopyOnWriteArrayList<Write>()
    /**
     * The data is copied because the writer may reuse its buffer.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> writes += Write(Thread.currentThread().name, data.copyOf()) }

    /**
     * The listener is global to ShadowAudioTrack, so unless uninstall runs at a test's end, writes
     * from later tests land here too.
     */
    fun install() { writes.clear(); ShadowAudioTrack.addAudioDataListener(listener) }
    fun uninstall() = ShadowAudioTrack.removeAudioDataListener(listener)

    /** Indices of tone frames played as voice, in playout order. */
    fun voiceIndices(): List<Int> = writes.filter { it.thread == "CohortPTT-Playout" }.mapNotNull { Mic.indexOf(it.pcm) }

    /**
     * Matches a write from any thread, tones included.
     */
    fun played(pcm: ByteArray) = writes.any { it.pcm.contentEquals(pcm) }
}
