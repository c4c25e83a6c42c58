package com.selvinex.ptt.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.selvinex.ptt.AppHost
import com.selvinex.ptt.Host
import com.selvinex.ptt.MainActivity
import com.selvinex.ptt.await
import com.selvinex.ptt.awaitText
import com.selvinex.ptt.provisioned
import com.selvinex.ptt.stubs.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** J6 channel switching (switcher dialog, deep links, QR scan), J7 the channel QR invite, J2 the update check. */
@RunWith(RobolectricTestRunner::class)
// A narrow phone: at 360 dp and wider, Compose never finds the switcher dialog idle under Robolectric.
@Config(qualifiers = "w320dp-h800dp")
class ChannelAndUpdateTest {
    private val host = AppHost()
    /**
     * Stays null for tests with no entry in servedAtLaunch; tearDown closes it only when it is
     * set.
     */
    private var cloud: CloudStandIn? = null
    /**
     * Must be the outermost rule: launchCloud reads methodName while provisioning runs, which is
     * after TestName has recorded the test.
     */
    private val test = TestName()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The order matters: provisioning wraps the compose rule, so the cloud or no-cloud setup from
     * launchCloud is in place before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(test).around(provisioned("Alice", "ops") { launchCloud() }).around(compose)

    /** The update manifest the cloud stand-in serves from launch, by test; the other tests run without a cloud. */
    private val servedAtLaunch = mapOf(
        "requiredUpdateReplacesTheUiAtLaunch" to CloudStandIn.UpdateManifest("0.9.0", 12, "https://updates.example/cohort/cohort-0.9.0.apk"),
        "updateButtonsReportTheCheck" to CloudStandIn.UpdateManifest("0.8.1", 11, "https://updates.example/cohort/cohort-0.8.1.apk"),
    )

    private fun launchCloud() {
        val manifest = servedAtLaunch[test.methodName] ?: return Host.noCloud()
        cloud = Host.cloud(update = manifest)
    }

    @After fun tearDown() {
        host.close()
        cloud?.close()
    }

    /**
     * Waits for the PTT screen's label and for the service's engine to report running, so later
     * clicks reach a live engine.
     */
    private fun onPtt() {
        compose.awaitText(host, "HOLD TO TALK")
        compose.await(host) { host.service?.engineState?.value?.running == true }
    }

    /** The service runs on [channel] and the header (its name and the switcher's arrow) shows it. */
    private fun awaitChannel(channel: String) {
        // Both conditions must hold together within 20 seconds: the engine's identity names the
        // channel, and one header node carries both the channel name and the arrow.
        compose.await(host, 20_000) {
            host.service?.engineState?.value?.identity?.channelName == channel &&
                compose.onAllNodes(hasText(channel) and hasText("\u25be")).fetchSemanticsNodes().isNotEmpty()
        }
        // The switch must also be persisted, not just shown.
        assertEquals(channel, CohortPrefs.channel(Host.app))
    }

    /**
     * Hands the link to the already running activity through onNewIntent, as when a link opens
     * while the app is in front.
     */
    private fun deliver(link: String) = compose.activityRule.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Polls Robolectric's shadow application until an activity start is recorded; reading
     * nextStartedActivity consumes it, so each call returns a different intent.
     */
    private fun nextStartedActivity(): Intent {
        var started: Intent? = null
        compose.await(host) { started = shadowOf(Host.app).nextStartedActivity; started != null }
        return started!!
    }

    /**
     * The typed name carries leading and trailing spaces, and the channel ends up as "alpha", so
     * input is trimmed. Reopening the switcher marks alpha as current and still lists ops as a
     * recent channel to tap.
     */
    @Test fun switcherSwitchesToANewNameAndBackToARecentChannel() {
        onPtt()
        compose.onNodeWithText("ops").performClick()
        compose.onNodeWithText("New channel").performTextInput("  alpha ")
        compose.onNodeWithText("Switch").performClick()
        awaitChannel("alpha")

        compose.onNodeWithText("alpha").performClick()
        compose.onNodeWithText("alpha  ·  current").assertExists()
        compose.onNodeWithText("ops").performClick()
        awaitChannel("ops")
    }

    /**
     * Both the cohort scheme and the https invite host switch the channel, and the percent-encoded
     * space in "Ops%20Team" arrives decoded.
     */
    @Test fun joinLinksSwitchAndOtherLinksDoNot() {
        onPtt()
        deliver("cohort://join?c=bravo")
        awaitChannel("bravo")
        deliver("https://invite.example/join?c=Ops%20Team")
        awaitChannel("Ops Team")

        // A join link on another host must leave the channel alone; with nothing to wait for, the
        // test idles Compose and then checks that the saved channel and the header are unchanged.
        deliver("https://elsewhere.example/join?c=charlie")
        compose.waitForIdle()
        assertEquals("Ops Team", CohortPrefs.channel(Host.app))
        compose.onNodeWithText("Ops Team").assertExists()
    }

    /**
     * Closing the rule's scenario and clearing the prefs file brings back the provisioning form;
     * the link is then given to a fresh launch instead of to onNewIntent.
     */
    @Test fun aJoinLinkOpenedBeforeProvisioningFillsTheChannelField() {
        // A fresh install opened from the invite link.
        compose.activityRule.scenario.close()
        Host.app.getSharedPreferences("cohort_prefs", 0).edit().clear().commit()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cohort://join?c=harbor%20watch")).setClass(Host.app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // The decoded channel "harbor watch" must already fill the Channel field before the
            // user types anything.
            compose.waitUntil { compose.onAllNodes(hasText("Channel") and hasText("harbor watch")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Your name").performTextInput("Dana")
            compose.onNodeWithText("Continue").performClick()
            // This activity belongs to the second scenario, not to the compose rule, so every poll
            // passes it to host.pump while waiting for the service to join the linked channel.
            compose.waitUntil(20_000) { host.pump(activity); host.service?.engineState?.value?.identity?.channelName == "harbor watch" }
            assertEquals("Dana" to "harbor watch", CohortPrefs.name(Host.app) to CohortPrefs.channel(Host.app))
        }
    }

    /**
     * Robolectric provides no scanner, so Scan QR must report that and leave the channel on ops.
     */
    @Test fun scanQrReportsTheMissingScanner() {
        onPtt()
        compose.onNodeWithText("ops").performClick()
        compose.onNodeWithText("Scan QR").performClick()
        compose.awaitText(host, "Scanner unavailable", substring = true)
        assertEquals("ops", CohortPrefs.channel(Host.app))
    }

    /**
     * The invite shows the channel name in capitals next to the QR image, and Share link opens a
     * chooser around an ACTION_SEND whose text carries the https join link for ops.
     */
    @Test fun channelQrShowsTheInviteAndSharesItsLink() {
        onPtt()
        compose.onNodeWithText("Channel QR").performClick()
        compose.onNodeWithText("OPS").assertExists()
        compose.onNodeWithContentDescription("Channel invite QR code").assertExists()
        compose.onNodeWithText("Share link").performClick()

        val chooser = nextStartedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated, but it returns the wrapped intent.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://invite.example/join?c=ops"))
    }

    /**
     * With the 0.9.0 manifest served at launch, the update screen takes the place of the PTT
     * screen entirely, and Download opens the manifest's APK URL through an ACTION_VIEW intent.
     */
    @Test fun requiredUpdateReplacesTheUiAtLaunch() {
        compose.awaitText(host, "Update required")
        compose.onNodeWithText("Cohort 0.9.0 is required", substring = true).assertExists()
        compose.onNodeWithText("HOLD TO TALK").assertDoesNotExist()
        compose.onNodeWithText("Download 0.9.0").performClick()

        val open = nextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://updates.example/cohort/cohort-0.9.0.apk", open.dataString)
    }

    @Test fun updateButtonsReportTheCheck() {
        onPtt()
        compose.onNodeWithText("Update").performClick()
        compose.awaitText(host, "Up to date (v0.8.1)")

        cloud!!.close()
        compose.onNodeWithText("Off duty").performClick()
        compose.onNodeWithText("Check for updates").performClick()
        compose.awaitText(host, "Update server unreachable — ", substring = true)
    }
}
