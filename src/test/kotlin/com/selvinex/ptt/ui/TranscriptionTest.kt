package com.selvinex.ptt.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvinex.ptt.AppHost
import com.selvinex.ptt.Host
import com.selvinex.ptt.MainActivity
import com.selvinex.ptt.Mic
import com.selvinex.ptt.Peer
import com.selvinex.ptt.Speaker
import com.selvinex.ptt.await
import com.selvinex.ptt.awaitText
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.transcribe.ModelManager
import com.selvinex.ptt.provisioned
import com.selvinex.ptt.stubs.CloudStandIn
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** J11: the transcription card on the History screen against the cloud stand-in, and VoskTranscriber in the running service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TranscriptionTest {
    /**
     * Only the service test starts a peer; tearDown closes it when set.
     */
    private var peer: Peer? = null
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The download tests start the stand-in (behind the gate) before launch; the service test runs without a cloud.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        provisioned(before = if (d.methodName.startsWith("download")) ::startCloud else Host::noCloud).apply(base, d)
    }).around(compose)

    companion object {
        private val models: File = Files.createTempDirectory("models").toFile()
        // ModelManager builds its client once per process (trusting the CA of that moment) and pools its
        // connection, so one stand-in and one gate in front of it serve every test here.
        private var cloud: CloudStandIn? = null
        private var gate: Gate? = null

        private fun startCloud() {
            if (cloud == null) cloud = Host.cloud(models = models).also { gate = Gate(it.port) }
            System.setProperty("https.proxyPort", gate!!.port.toString())
        }

        @AfterClass @JvmStatic fun stopCloud() {
            gate?.close()
            cloud?.close()
            models.deleteRecursively()
        }
    }

    @After fun tearDown() {
        peer?.close()
        host.close()
        Speaker.uninstall()
        // Releasing lets any reply still stalled by hold finish, so no relay thread stays blocked
        // into the next test.
        gate?.release()
        models.listFiles()!!.forEach { it.deleteRecursively() }
    }

    private val app get() = Host.app
    private val switch get() = compose.onNode(isToggleable())

    /** A stand-in model folder for [code]: files in subfolders, one large enough to download in steps. */
    private fun serve(code: String): Map<String, ByteArray> = mapOf(
        "am/final.mdl" to Random(code.hashCode()).nextBytes(1 shl 20),
        "conf/model.conf" to "--sample-frequency=16000 # $code\n".toByteArray(),
        "README" to "stand-in for $code\n".toByteArray(),
    ).onEach { (path, bytes) -> File(models, "$code/$path").apply { parentFile!!.mkdirs() }.writeBytes(bytes) }

    /**
     * Waits for the PTT screen, opens History and waits for the transcription card.
     */
    private fun openHistory() {
        compose.awaitText(host, "HOLD TO TALK")
        compose.onNodeWithText("History").performClick()
        compose.awaitText(host, "Transcribe voice")
    }

    /**
     * Every served file must match byte for byte under filesDir. The top-level entries must be
     * exactly the first path segments plus the .complete marker; for serve's map that is am, conf,
     * README and .complete. No download zip may remain in the cache.
     */
    private fun assertInstalled(code: String, files: Map<String, ByteArray>) {
        val dir = File(app.filesDir, "vosk-model-$code")
        files.forEach { (path, bytes) -> assertArrayEquals(path, bytes, File(dir, path).readBytes()) }
        assertEquals(files.keys.map { it.substringBefore('/') }.toSet() + ".complete", dir.list()!!.toSet())
        assertFalse(File(app.cacheDir, "vosk-model-download.zip").exists())
    }

    /** Waits for the card's download to end without composing meanwhile: the rule resumes the card's coroutine on an IO
     *  thread (a phone resumes it on the main thread), and a composition running alongside can miss its last update. */
    private fun downloadEnded(ended: () -> Boolean) {
        Host.waitUntil(20_000, "download") { ended() }
        Host.idle(200)
    }

    /**
     * Reads the first progress label and parses its last word after dropping the percent sign, so
     * "Downloading voice model… 37%" gives 37; returns null when no such label is shown.
     */
    private fun shownProgress(): Int? = compose.onAllNodesWithText("Downloading voice model…", substring = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text?.substringAfterLast(' ')?.removeSuffix("%")?.toInt()

    @Test fun downloadOnSwitchOnThenOnLanguageChange() {
        val enIn = serve("en-in")
        val enUs = serve("en-us")
        openHistory()
        switch.assertIsOff()
        // Holding before switching on stalls the download after 256 kB more of reply, so the
        // progress stays above 0 and, for a model of about 1 MiB, below 90.
        gate!!.hold()
        switch.performClick()
        compose.await(host) { (shownProgress() ?: 0) > 0 }
        val pct = shownProgress()!!
        assertTrue("progress $pct", pct < 90)
        // The progress bar must report the same fraction as the label: 37 gives 0.37.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(pct / 100f, 0f..1f))).assertExists()
        // The switch shows on but is disabled while the download runs.
        switch.assertIsOn().assertIsNotEnabled()
        gate!!.release()
        downloadEnded { ModelManager.isEnabled(app) }
        compose.awaitText(host, "On-device transcription active", substring = true)
        switch.assertIsOn().assertIsEnabled()
        assertTrue(ModelManager.isEnabled(app) && ModelManager.isModelReady(app))
        assertEquals(File(app.filesDir, "vosk-model-en-in"), ModelManager.modelDir(app))
        assertInstalled("en-in", enIn)

        // Changing language while transcription is on downloads the new model straight away. The
        // new folder becomes the model directory, and the earlier en-in install stays on disk.
        compose.onNodeWithText("English (US)").performClick()
        downloadEnded { ModelManager.isModelReady(app) }
        compose.awaitText(host, "On-device transcription active", substring = true)
        assertEquals(null, shownProgress())
        assertEquals(File(app.filesDir, "vosk-model-en-us"), ModelManager.modelDir(app))
        assertInstalled("en-us", enUs)
        assertInstalled("en-in", enIn)
    }

    @Test fun downloadFailureShowsTheMessageLeavesNoModelAndTurnsTheSwitchOff() {
        serve("en-in")
        openHistory()
        // Picking a language while off only saves it.
        compose.onNodeWithText("हिन्दी · Hindi").performClick()
        assertEquals("hi", ModelManager.selectedLanguage(app))
        switch.assertIsOff().performClick()
        downloadEnded { ShadowLog.getLogsForTag("CohortPTT").any { "download/install failed" in it.msg } }
        compose.awaitText(host, "Voice model download failed — check your connection and try again.")
        // After the failure the switch is off and usable again, transcription is neither enabled
        // nor ready, and neither a partial folder nor the zip is left behind.
        switch.assertIsOff().assertIsEnabled()
        assertFalse(ModelManager.isEnabled(app) || ModelManager.isModelReady(app))
        assertFalse(File(app.filesDir, "vosk-model-hi").exists())
        assertFalse(File(app.cacheDir, "vosk-model-download.zip").exists())

        // The same card then installs a language the stand-in serves.
        compose.onNodeWithText("English (India)").performClick()
        switch.performClick()
        downloadEnded { ModelManager.isEnabled(app) }
        compose.awaitText(host, "On-device transcription active", substring = true)
        switch.assertIsOn()
    }

    /**
     * The service's own timeline for ops, first emission only, voice entries only.
     */
    private fun history() = runBlocking { host.service!!.historyOrNull!!.observeTimeline(CohortPrefs.channelId("ops")).first() }
        .filter { it.kind == HistoryEntry.Kind.VOICE }

    /**
     * Counts how often the service logged that it gave up on transcription.
     */
    private fun loadFailures() = ShadowLog.getLogsForTag("CohortPTT").count { "transcription disabled for this session" in it.msg }

    // On x86_64 Vosk rejects the folder; on Arm LibVosk's native library is absent: either way the session goes on.
    @Test fun aModelVoskCannotLoadDisablesTranscriptionButNotTheSession() {
        // The folder with a README and the .complete marker is enough for isModelReady to report
        // true, even though it holds no model.
        ModelManager.setEnabled(app, true)
        ModelManager.modelDir(app).apply { mkdirs(); File(this, "README").writeText("not a model"); File(this, ".complete").writeText("ok") }
        assertTrue(ModelManager.isModelReady(app))
        Mic.install()
        Speaker.install()
        openHistory()
        compose.onNodeWithText("On-device transcription active", substring = true).assertExists()
        compose.await(host) { host.service?.engineState?.value?.running == true }
        val me = host.service!!.engineState!!.value.identity!!
        // Bob copies Alice's identity with the next user id and his own name, so he shares her
        // channel.
        val bob = Peer(me.copy(userId = me.userId + 1, displayName = "Bob")).also { peer = it }
        compose.await(host, 20_000) { host.service!!.engineState!!.value.peers.any { it.displayName == "Bob" } && bob.engine.state.value.peers.isNotEmpty() }

        // The second burst uses frame indices from 100, so hearing an index at or above the
        // burst's first one shows this burst reached the speaker and not a leftover of the first.
        for ((burst, first) in listOf(1 to 0, 2 to 100)) {
            val mic = Mic.Frames((first until first + 25).map(Mic::toneFrame))
            Mic.next(mic)
            bob.engine.pttDown()
            Host.waitUntil(what = "floor") { bob.engine.state.value.floor == FloorState.TALKING }
            Host.waitUntil(what = "burst $burst heard") { mic.served >= 25 && Speaker.voiceIndices().any { it >= first } }
            bob.engine.pttUp()
            // Waits for the burst to appear in history and for at least one load failure to be
            // logged.
            Host.waitUntil(20_000, "burst $burst recorded") { history().size == burst && loadFailures() > 0 }
        }
        // The timeline reaches the screen from an IO thread: let it land before composing.
        Host.idle(200)
        // Exactly one failure across two bursts: once loading fails, the service does not try
        // again for the rest of the session.
        assertEquals(1, loadFailures())
        // Both bursts are recorded from Bob with empty text, and the screen labels each of them as
        // having no transcript.
        assertTrue(history().all { it.text.isEmpty() && it.senderName == "Bob" })
        compose.await(host) { compose.onAllNodesWithText("no transcript").fetchSemanticsNodes().size == 2 }
    }
}

/** A loopback TCP relay in front of the stand-in's proxy port: after [hold], replies stop once 256 kB more have passed, until [release]. */
private class Gate(target: Int) : Closeable {
    /**
     * Port 0 picks a free port on loopback, which port then reports.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val passed = AtomicLong()
    @Volatile private var limit = Long.MAX_VALUE
    /**
     * Starts already counted down, so await returns at once until hold installs a new latch.
     */
    @Volatile private var open = CountDownLatch(0)
    val port get() = server.localPort

    init {
        // Accepts until close shuts the server socket and accept throws. Each client gets its own
        // upstream connection and two relay threads: requests pass uncounted, replies are counted
        // against the limit.
        thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (_: IOException) { break }
                val upstream = Socket(InetAddress.getLoopbackAddress(), target)
                pipe(client, upstream, counted = false)
                pipe(upstream, client, counted = true)
            }
        }
    }

    private fun pipe(from: Socket, to: Socket, counted: Boolean) = thread(isDaemon = true) {
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val n = from.getInputStream().read(buffer)
                if (n < 0) break
                // Once the running total goes past the limit, the reply chunk just read waits on
                // the latch before it is written. If hold saw 10,000 bytes passed, any read taking
                // the total past 10,000 + 262,144 blocks until release.
                if (counted && passed.addAndGet(n.toLong()) > limit) open.await()
                to.getOutputStream().write(buffer, 0, n)
            }
        } catch (_: IOException) {
        }
        // Closing the other side when this direction ends or fails passes the end of stream on.
        to.close()
    }

    /**
     * The new latch must be in place before the limit drops; otherwise a pipe crossing the new
     * limit could await the old, counted-down latch and pass straight through.
     */
    fun hold() { open = CountDownLatch(1); limit = passed.get() + 256 * 1024 }
    /**
     * Raises the limit before opening the latch, so pipes released now do not block again on their
     * next read.
     */
    fun release() { limit = Long.MAX_VALUE; open.countDown() }
    /**
     * Releases first so no relay thread stays blocked, then closes the server socket, which ends
     * the accept loop.
     */
    override fun close() { release(); server.close() }
}
