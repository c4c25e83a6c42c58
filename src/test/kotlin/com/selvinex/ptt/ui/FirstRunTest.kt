/*
 * Robolectric tests of first launch: the provisioning form keeps Continue disabled until both name
 * and channel are filled in. The outcome of the permission request, controlled by host.grant, then
 * leads either to the PTT screen on the channel or to an explanation. No cloud is set up for any
 * test.
 */
package com.selvinex.ptt.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvinex.ptt.AppHost
import com.selvinex.ptt.Host
import com.selvinex.ptt.MainActivity
import com.selvinex.ptt.await
import com.selvinex.ptt.awaitText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: provisioning, the permission request, then the PTT screen. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val host = AppHost()

    @Before fun noCloud() = Host.noCloud()
    @After fun tearDown() = host.close()

    /**
     * Continue stays disabled with the name alone and only enables once the channel is also filled
     * in.
     */
    private fun provision() {
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Your name").performTextInput("Alice")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Channel").performTextInput("ops")
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
    }

    @Test fun grantedPermissionsLeadToThePttScreenOnTheChannel() {
        provision()
        compose.awaitText(host, "HOLD TO TALK")
        compose.onNodeWithText("ops", substring = true).assertExists()
        // The running service must also join the typed channel, not just show its name.
        compose.await(host) { host.service?.engineState?.value?.identity?.channelName == "ops" }
    }

    @Test fun refusedPermissionsShowTheExplanation() {
        // Set before provisioning so the permission request that follows Continue is refused.
        host.grant = false
        provision()
        compose.awaitText(host, "Cohort needs the microphone", substring = true)
        compose.onNodeWithText("HOLD TO TALK").assertDoesNotExist()
    }
}
