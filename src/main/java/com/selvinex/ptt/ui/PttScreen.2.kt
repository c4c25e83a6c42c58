package com.selvinex.ptt.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvinex.ptt.core.api.EngineState
import com.selvinex.ptt.core.api.TransportState

/**
 * label is the chip text and name is the channel passed on selection. They match for every entry
 * here.
 */
data class QuickChannel(val label: String, val name: String)
val QUICK_SWITCH_CHANNELS = listOf(
    QuickChannel("Family", "Family"),
    QuickChannel("Work", "Work"),
    QuickChannel("Group", "Group"),
    QuickChannel("Team A", "Team A"),
    QuickChannel("Team B", "Team B"),
    QuickChannel("Team C", "Team C"),
)
/**
 * Follows the list above, so it is 6 here and changes with every added or removed entry.
 */
val MAX_QUICK_CHANNELS = QUICK_SWITCH_CHANNELS.size

// ── Main composable ──────────────────────────────────────────────────────────

@Composable
fun PttScreen(
    viewModel: PttViewModel,
    onShareChannel: (channelName: String, passphrase: String) -> Unit,
    onSwitchChannel: (String) -> Unit = {},
    onUseOtherDevice: () -> Unit = {},
    onJoinOtherChannel: () -> Unit = {},
    onOpenChat: () -> Unit = {},
    onAddContact: () -> Unit = {},
    onSettings: () -> Unit = {},
    onDiagnostics: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, so values shown after resuming come
    // from the latest emission.
    val state by viewModel.engineState.collectAsStateWithLifecycle()
    val channelJoined by viewModel.channelJoined.collectAsStateWithLifecycle()
    val channelName by viewModel.channelName.collectAsStateWithLifecycle()
    val passphrase = viewModel.passphrase
    var hasUnreadChat by remember { mutableStateOf(false) }
    var showSwitcher by remember { mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Read once from "cohort_prefs" when first composed, defaulting to off when the key is absent.
    // The VOX button writes the same key with apply(), which saves in the background, and then
    // passes the new value to the view model.
    var voxOn by remember {
        mutableStateOf(context.getSharedPreferences("cohort_prefs", android.content.Context.MODE_PRIVATE).getBoolean("vox_enabled", false))
    }

    // Runs on first composition and again each time the channel name changes, so chat held for the
    // previous channel is cleared on every switch.
    LaunchedEffect(channelName) {
        viewModel.clearChatForChannelTransition()
    }

    // Back is only intercepted while on relay. In any other transport state the system handles it
    // as usual. The relay is left first, then everything is disconnected, and only then does the
    // screen navigate to joining another channel.
    BackHandler(enabled = state.transportState == TransportState.RELAY) {
        viewModel.leaveRelayNow()
        viewModel.disconnectEverything()
        onJoinOtherChannel()
    }

    val bgBrush = Brush.verticalGradient(
        listOf(Color(0xFF0D1520), Color(0xFF060C14), Color(0xFF0A1018))
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgBrush),
    ) {
        // Until a channel is joined, only the join card is shown. Its onJoined result is ignored
        // because this branch follows the channelJoined flow instead.
        if (!channelJoined) {
            JoinChannelCard(viewModel = viewModel, onJoined = { _ -> })
        } else {
            // SpaceBetween pins the header to the top and the footer to the bottom. The weighted
            // middle column takes the rest, which keeps the mic centred between them.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween,   // header | centre | footer
            ) {
                // ── Channel header: name + version + mode chip + status ───────
                ChannelHeader(
                    channelName = channelName,
                    state = state,
                    onTapChannel = { showSwitcher = true },
                )

                // ── Centre zone: quick chips + mic button ──────────────────────
                // Weighted to fill remaining vertical space and truly centre the mic
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Quick switching is disabled while on relay. A chip opens the target channel
                    // only when prepareRemoteChannelSwitch returns true. On false, nothing else
                    // happens.
                    QuickSwitchChips(
                        activeChannel = channelName,
                        enabled = state.transportState != TransportState.RELAY,
                        onSelect = { targetChannel ->
                            val ok = viewModel.prepareRemoteChannelSwitch(targetChannel)
                            if (ok) viewModel.openRemoteChannel(targetChannel)
                        },
                    )

                    Spacer(Modifier.height(12.dp))

                    // Press and release map to separate calls, so transmit lasts as long as the
                    // button is held.
                    MicButton(
                        state = state,
                        onPress = { viewModel.onTxPressed() },
                        onRelease = { viewModel.onTxReleased() },
                    )
                }

                // ── Footer: status + nav + bottom row ─────────────────────────
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.padding(bottom = 16.dp),
                ) {
                    // This button only leaves the relay. Back in relay mode also disconnects
                    // everything and leaves the screen.
                    if (state.transportState == TransportState.RELAY) {
                        CohortButton(
                            text = "LEAVE RELAY",
                            style = CohortButtonStyle.PILL_ACCENT,
                            icon = Icons.AutoMirrored.Filled.ExitToApp,
                            onClick = { viewModel.leaveRelayNow() },
                        )
                    }
                    // Nav buttons: Chat+Add on one row, Settings below
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Chat — with unread indicator dot
                        Box(contentAlignment = Alignment.TopEnd) {
                            CohortButton(
                                text = "Chat",
                                style = if (hasUnreadChat) CohortButtonStyle.PILL_ACCENT
                                        else CohortButtonStyle.PILL_SECONDARY,
                                icon = Icons.AutoMirrored.Filled.Chat,
                                onClick = {
                                    hasUnreadChat = false
                                    onOpenChat()
                                },
                            )
                            // Drawn only while there is unread chat. The 2dp offsets push the 10dp
                            // dot partly past the button's top-right corner. Opening chat clears
                            // the flag first.
                            if (hasUnreadChat) {
                                Box(
                                    Modifier
                                        .size(10.dp)
                                        .offset(x = 2.dp, y = (-2).dp)
                                        .background(CohortRed, CircleShape)
                                )
                            }
                        }

                        // Add / Search Contacts — green tinted
                        CohortButton(
                            text = "Add",
                            style = CohortButtonStyle.PILL_SECONDARY,
                            icon = Icons.Default.PersonAdd,
                            onClick = onAddContact,
                            modifier = Modifier.background(CohortGreen.copy(alpha = 0.10f), RoundedCornerShape(50)),
                        )
                    }

                    // Settings + Device + Debug row
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CohortButton(
                            text = "Settings",
                            style = CohortButtonStyle.PILL_SECONDARY,
                            icon = Icons.Default.Settings,
                            onClick = onSettings,
                        )

                        CohortButton(
                            text = "Device",
                            style = CohortButtonStyle.PILL_SECONDARY,
                            icon = Icons.Default.Smartphone,
                            onClick = onUseOtherDevice,
                        )

                        // Debug / Diagnostics — blue tinted
                        CohortButton(
                            text = "Debug",
                            style = CohortButtonStyle.PILL_SECONDARY,
                            icon = Icons.Default.BugReport,
                            onClick = onDiagnostics,
                            modifier = Modifier.background(Blue400.copy(alpha = 0.15f), RoundedCornerShape(50)),
                        )

                        // VOX toggle — off by default
                        CohortButton(
                            text = if (voxOn) "VOX On" else "VOX",
                            style = if (voxOn) CohortButtonStyle.PILL_ACCENT else CohortButtonStyle.PILL_SECONDARY,
                            icon = Icons.Default.RecordVoiceOver,
                            onClick = {
                                voxOn = !voxOn
                                context.getSharedPreferences("cohort_prefs", android.content.Context.MODE_PRIVATE)
                                    .edit().putBoolean("vox_enabled", voxOn).apply()
                                viewModel.setVoxEnabled(voxOn)
                            },
                        )
                    }
                }
            }

        }

        // ── Channel switcher sheet ───────────────────────────────────────────
        if (showSwitcher && channelJoined) {
            // The sheet is shown only while both flags hold. If the channel drops, showSwitcher
            // keeps its value, so the sheet reappears after rejoining unless it was dismissed.
            ChannelSwitcherSheet(
                currentChannel = channelName,
                onDismiss = { showSwitcher = false },
                onSelect = { newChannel ->
                    showSwitcher = false
                    if (!newChannel.equals(channelName, ignoreCase = true)) {
                        // Reached only when the pick differs from the current channel ignoring
                        // case. For example, "family" while on "Family" just closes the sheet.
                        onSwitchChannel(newChannel)
                    }
                },
                onCreateNew = { newName ->
                    showSwitcher = false
                    viewModel.openRemoteChannel(newName)
                },
                recentChannels = state.knownChannels.mapNotNull { it.displayName },
            )
        }
    }
}

// ── Channel header ───────────────────────────────────────────────────────────

@Composable
private fun ChannelHeader(
    channelName: String,
    state: EngineState,
    onTapChannel: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable(onClick = onTapChannel),
        ) {
            Text(
                text = channelName,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "\u25be",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = "v0.8.1 (11)",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(8.dp))
        // Besides the mode, the chip gets the number of entries in state.peers. An empty list
        // gives 0.
        ModeChip(state.mode, state.peers.size)

        // A blank or whitespace-only status line hides both the text and its 4dp spacer, so the
        // header keeps no empty gap.
        if (state.statusLine.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(state.statusLine, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ── Channel switcher bottom sheet ────────────────────────────────────────────

data class ChannelInfo(val name: String, val lastUsed: String, val isActive: Boolean)
