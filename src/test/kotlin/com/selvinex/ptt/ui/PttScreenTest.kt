package com.selvinex.ptt.ui

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.provisioned
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The PTT screen on MainActivity: J3 talk, J5 VOX and latch, J14 link state, J12 audio picker, J13 off duty and exit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PttScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val host = AppHost()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(provisioned("Alice", "ops")).around(compose)

    /**
     * Same channel id as Alice's, so the two devices can hear each other.
     */
    private val bob = Identity(202, "Bob", CohortPrefs.channelId("ops"), "ops")
    private var peer: Peer? = null
    private val prefs get() = Host.app.getSharedPreferences("cohort_prefs", 0)
    /**
     * Null once the service's engine has stopped, which the off-duty and exit tests rely on.
     */
    private val engine get() = host.service?.engineOrNull
    // The talk button's microphone glyph: its label changes with the floor, the glyph stays.
    private val talkButton get() = compose.onNodeWithText("🎙")

    @Before fun setUp() {
        Mic.install()
        Speaker.install()
        compose.awaitText(host, "HOLD TO TALK")
        compose.await(host) { host.service?.engineState?.value?.running == true }
    }

    @After fun tearDown() {
        peer?.close()
        host.close()
        Speaker.uninstall()
    }

    /**
     * Stored in peer so tearDown closes it; returns only once Alice shows Bob and Bob's engine
     * sees a peer.
     */
    private fun joinBob(): Peer = Peer(bob).also { p ->
        peer = p
        compose.awaitText(host, "Bob", timeoutMs = 20_000)
        compose.await(host) { p.engine.state.value.peers.isNotEmpty() }
    }

    /**
     * Takes the first emission of the listener's timeline for the channel and keeps only its voice
     * entries.
     */
    private fun voiceRows(p: Peer) = runBlocking { p.store.observeTimeline(bob.channelId).first() }.filter { it.kind == HistoryEntry.Kind.VOICE }

    /**
     * Holding the button sends 40 tone frames; at least 10 must reach the speaker before release.
     * Releasing must close the microphone and leave Bob exactly one incoming voice row sent by
     * Alice.
     */
    @Test fun holdingTheButtonTalksToThePeerAndReleasingEndsTheBurst() {
        val listener = joinBob()
        Mic.next(Mic.Frames((0 until 40).map(Mic::toneFrame)))
        talkButton.performTouchInput { down(center) }
        compose.awaitText(host, "ON AIR — release to stop")
        compose.await(host) { Speaker.voiceIndices().size >= 10 }
        talkButton.performTouchInput { up() }
        compose.awaitText(host, "HOLD TO TALK")
        assertEquals(0, Mic.open())
        compose.await(host) { voiceRows(listener).isNotEmpty() }
        val row = voiceRows(listener).single()
        assertEquals("Alice", row.senderName)
        assertFalse(row.outgoing)
    }

    /**
     * The only toggleable node is the VOX switch. Turning it on opens one microphone and saves
     * vox_enabled. After going off duty, which closes the microphone, and continuing, the switch
     * is still on and VOX listens again.
     */
    @Test fun voxSwitchListensAndIsKeptForTheNextSession() {
        compose.onNode(isToggleable()).assertIsOff().performClick()
        compose.awaitText(host, "VOX auto-talk · listening", substring = true)
        compose.await(host) { engine?.voxEnabled == true && Mic.open() == 1 }
        assertTrue(prefs.getBoolean("vox_enabled", false))

        compose.onNodeWithText("Off duty").performClick()
        compose.awaitText(host, "Continue")
        compose.await(host) { Mic.open() == 0 }
        compose.onNodeWithText("Continue").performClick()
        compose.awaitText(host, "HOLD TO TALK")
        compose.onNode(isToggleable()).assertIsOn()
        compose.await(host) { engine?.voxEnabled == true && Mic.open() == 1 }
    }

    @Test fun dragUpLatchesHandsFreeUntilATap() {
        talkButton.performTouchInput { down(center) }
        compose.awaitText(host, "ON AIR — release to stop")
        // Dragging three touch slops up before lifting counts as a drag, not jitter, and latches
        // talking hands-free.
        talkButton.performTouchInput { moveBy(Offset(0f, -3 * viewConfiguration.touchSlop)); up() }
        compose.awaitText(host, "🔒 HANDS-FREE — tap to stop")
        // While latched the floor stays TALKING with one microphone open, even though the finger
        // is up.
        assertEquals(FloorState.TALKING, engine!!.state.value.floor)
        assertEquals(1, Mic.open())

        // A single tap, rather than another hold, ends the latched burst and closes the
        // microphone.
        talkButton.performTouchInput { click(center) }
        compose.awaitText(host, "HOLD TO TALK")
        compose.await(host) { engine!!.state.value.floor == FloorState.IDLE }
        assertEquals(0, Mic.open())
    }

    /**
     * The indicator moves from no link with 0 nearby to direct with 1 nearby once Bob joins. It
     * goes back to no link within 20 seconds after Bob's device closes, and Bob disappears from
     * the screen.
     */
    @Test fun linkStateShowsThePeerOnTheMeshAndItsLeaving() {
        compose.onNodeWithText("NO LINK · 0 nearby").assertExists()
        compose.onNodeWithText("No teammates in range").assertExists()
        compose.awaitText(host, "searching for peers…", substring = true)

        joinBob()
        compose.awaitText(host, "DIRECT · 1 nearby")
        compose.awaitText(host, "mesh: 1 nearby", substring = true)

        peer!!.close()
        // Cleared so tearDown does not close the same peer twice.
        peer = null
        compose.awaitText(host, "NO LINK · 0 nearby", timeoutMs = 20_000)
        compose.awaitText(host, "No teammates in range")
        compose.onNodeWithText("Bob").assertDoesNotExist()
    }

    @Test fun audioPickerAppliesAndKeepsTheChosenOutputAndMicrophone() {
        // A phone with a wired headset plugged in; Robolectric builds no built-in mic, so the headset is the one input.
        val am = Host.app.getSystemService(AudioManager::class.java)!!
        // Builds a bare AudioDeviceInfo of the given type for the shadow AudioManager.
        fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        shadowOf(am).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET).map(::device))
        shadowOf(am).setInputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))

        // The picker's button label shows the current output and microphone; it starts on Speaker
        // and Auto.
        compose.onNodeWithText("🔊 Speaker · 🎙 Auto").performClick()
        compose.onNodeWithText("Earpiece").assertExists()
        compose.onNodeWithText("Auto (follows output)").assertExists()
        compose.onNodeWithText("Wired headset").performClick()
        compose.onNodeWithText("Wired headset mic").performClick()
        compose.onNodeWithText("Close").performClick()
        compose.awaitText(host, "🔊 Wired headset · 🎙 Wired headset mic")

        // The choice is applied to the AudioManager and saved under both AudioRouter keys; the
        // default of 0 makes a missing key fail these checks.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.communicationDevice?.type)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, prefs.getInt(AudioRouter.KEY_ROUTE_TYPE, 0))
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, prefs.getInt(AudioRouter.KEY_INPUT_TYPE, 0))
    }

    /**
     * Off duty must stop the engine and return to the provisioning form.
     */
    @Test fun offDutyStopsTheServiceAndGoesBackToProvisioning() {
        val service = host.service!!
        compose.onNodeWithText("Off duty").performClick()
        compose.awaitText(host, "Continue")
        compose.await(host) { service.engineOrNull == null }
        assertNull(engine)
        compose.onNodeWithText("HOLD TO TALK").assertDoesNotExist()
    }

    /**
     * Cancel leaves the activity and engine running. Confirming with the Exit inside the dialog,
     * picked through its dialog ancestor to tell it from the screen's Exit button, stops the
     * engine and finishes the activity.
     */
    @Test fun exitAsksFirstThenStopsTheServiceAndCloses() {
        val activity = compose.activity
        val service = host.service!!
        compose.onNodeWithText("Exit").performClick()
        compose.onNodeWithText("Exit Cohort?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Exit Cohort?").assertDoesNotExist()
        assertFalse(activity.isFinishing)
        assertNotNull(service.engineOrNull)

        compose.onNodeWithText("Exit").performClick()
        compose.onNode(hasText("Exit") and hasAnyAncestor(isDialog())).performClick()
        // Each poll passes the activity to host.pump until the service's engine is gone.
        Host.waitUntil(what = "service stopped") { host.pump(activity); service.engineOrNull == null }
        assertTrue(activity.isFinishing)
    }
}
