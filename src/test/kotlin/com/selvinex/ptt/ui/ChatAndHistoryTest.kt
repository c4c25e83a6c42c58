package com.selvinex.ptt.ui

import android.os.Looper
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.selvinex.ptt.AppHost
import com.selvinex.ptt.Host
import com.selvinex.ptt.MainActivity
import com.selvinex.ptt.Mic
import com.selvinex.ptt.Peer
import com.selvinex.ptt.await
import com.selvinex.ptt.awaitText
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.audio.BurstRecorder
import com.selvinex.ptt.provisioned
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** J8 chat and J10 history on MainActivity, with Bob's device on the mesh. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatAndHistoryTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val host = AppHost()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(provisioned("Alice", "ops")).around(compose)

    /**
     * User id 202 and the channel id derived from "ops", so Bob lands on the same channel as
     * Alice.
     */
    private val bob = Identity(202, "Bob", CohortPrefs.channelId("ops"), "ops")
    private var peer: Peer? = null
    /**
     * Alice's own user id from the prefs, used as the target of Bob's direct chat.
     */
    private val alice get() = CohortPrefs.userId(Host.app)

    @Before fun setUp() {
        Mic.install()
        compose.awaitText(host, "HOLD TO TALK")
        compose.await(host) { host.service?.engineState?.value?.running == true }
        peer = Peer(bob)
        compose.await(host, 20_000) {
            compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() && peer!!.engine.state.value.peers.isNotEmpty()
        }
    }

    @After fun tearDown() {
        peer?.close()
        host.close()
    }

    /**
     * Clears the single text field before typing, so each call sends exactly the given text.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Send").performClick()
    }

    /** The unread dot has no semantics: it shows as the "Chat" label leaving its button's centre to make room for it. */
    private fun dotShift(): Float {
        // Button centre minus label centre, in dp: a button spanning 100 to 200 has its centre at
        // 150, and a label at 132 to 156 has its centre at 144, which gives a shift of 6.
        val button = compose.onNode(hasText("Chat") and hasClickAction()).getUnclippedBoundsInRoot()
        val label = compose.onNodeWithText("Chat", useUnmergedTree = true).getUnclippedBoundsInRoot()
        return ((button.left + button.right) - (label.left + label.right)).value / 2
    }

    /**
     * Bob receives exactly "all hands" with target 0, meaning everyone, and then "just you" with
     * his own user id. The whitespace-only send therefore reached no one.
     */
    @Test fun chatGoesToEveryoneOrOnlyToThePickedPeer() {
        val peer = peer!!
        compose.onNodeWithText("Chat").performClick()
        compose.awaitText(host, "No messages yet", substring = true)
        send("   ")
        send("all hands")
        compose.awaitText(host, "all hands")
        compose.onNodeWithText("Bob").performClick()
        compose.awaitText(host, "No messages yet", substring = true)
        send("just you")
        compose.awaitText(host, "You · direct")
        compose.await(host) { peer.chats.size >= 2 }
        assertEquals(listOf("all hands" to 0, "just you" to bob.userId), peer.chats.map { it.text to it.targetId })
        // With Bob picked, the chat view shows only the direct conversation, so the broadcast is
        // hidden.
        compose.onNodeWithText("just you").assertExists()
        compose.onNodeWithText("all hands").assertDoesNotExist()
    }

    @Test fun incomingChatLightsTheDotUntilChatIsOpened() {
        // Unread dot absent: the label sits centred within half a dp.
        assertEquals(0f, dotShift(), 0.5f)
        peer!!.engine.sendChat("roger", 0)
        // Waiting for more than 3 dp of shift lets the layout settle before checking the full 6
        // dp.
        compose.await(host) { dotShift() > 3f }
        assertEquals(6f, dotShift(), 0.5f)
        compose.onNodeWithText("Chat").performClick()
        compose.awaitText(host, "roger")
        compose.onNodeWithContentDescription("Back to push-to-talk").performClick()
        compose.awaitText(host, "HOLD TO TALK")
        assertEquals(0f, dotShift(), 0.5f)
    }

    /**
     * Bob holds the floor until all 25 tone frames are served, then sends one broadcast and one
     * chat direct to Alice. Alice's side should record the burst as a single WAV and list all
     * three items in History.
     */
    @Test fun historyListsTheBurstAndChatsAndReplaysTheRecording() {
        val peer = peer!!
        val mic = Mic.Frames((0 until 25).map(Mic::toneFrame))
        Mic.next(mic)
        peer.engine.pttDown()
        compose.await(host) { peer.engine.state.value.floor == FloorState.TALKING && mic.served >= 25 }
        peer.engine.pttUp()
        peer.engine.sendChat("all hands", 0)
        peer.engine.sendChat("just you", alice)
        val dir = BurstRecorder.dirFor(Host.app)
        compose.await(host, 20_000) { dir.listFiles().orEmpty().any { it.name.endsWith(".wav") } }
        val wav = dir.listFiles()!!.single { it.name.endsWith(".wav") }
        // Skips the 44-byte WAV header, splits the rest into 640-byte chunks and keeps those that
        // Mic.indexOf maps back to a tone frame index.
        val heard = wav.readBytes().drop(44).chunked(640).mapNotNull { Mic.indexOf(it.toByteArray()) }
        assertTrue("recorded $heard", heard.size >= 20)
        // A sorted, de-duplicated copy equal to the original means the recognised frames are
        // strictly increasing: they are in order and none repeats.
        assertEquals(heard.sorted().distinct(), heard)

        compose.onNodeWithText("History").performClick()
        compose.awaitText(host, "just you")
        // The history groups entries under a header for today's date, formatted in the default
        // locale.
        compose.onNodeWithText(SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date())).assertExists()
        // The direct chat is labelled with an arrow to You; the broadcast carries only the sender.
        compose.onNodeWithText("💬 Bob → You").assertExists()
        compose.onNodeWithText("💬 Bob").assertExists()
        compose.onNodeWithText("🎙 Bob", substring = true).assertExists()

        // The phone's media player: it knows the clip's length and reports completion after it.
        val durationMs = ((wav.length() - 44) / 32).toInt()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every player the app creates, so the test can check that exactly one was made
        // for this clip.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        compose.onNodeWithText("▶").performClick()
        compose.awaitText(host, "⏹")
        val player = players.single()
        assertEquals(DataSource.toDataSource(wav.absolutePath), player.dataSource)
        assertTrue(player.isReallyPlaying)
        // Advancing the main looper 100 ms past the clip's length lets the shadow player report
        // completion; the button returns to ▶ and the player ends released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(durationMs + 100L))
        compose.awaitText(host, "▶")
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }
}
