package com.selvinex.ptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PttScreen(
    viewModel: PttViewModel,
    onOffDuty: () -> Unit,
    modifier: Modifier = Modifier,
    onSwUpdate: () -> Unit = {},
    updateStatus: String? = null,
    onOpenChat: () -> Unit = {},
    onOpenHistory: () -> Unit = {},
    onSwitchChannel: (String) -> Unit = {},
    onExit: () -> Unit = {},
) {
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    // Plain remember, so the unread dot resets to false whenever this screen leaves composition.
    val hasUnreadChat = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Dot = messages that arrive while this screen is showing and Chat isn't open.
    LaunchedEffect(state.running) {
        // Keyed on state.running, so collection restarts whenever running flips. When chatFlow is
        // null nothing is collected and the dot stays as it is. Any emission sets it, whatever the
        // message.
        viewModel.chatFlow?.collect { hasUnreadChat.value = true }
    }
    // Falls back to the stored identity while the view model has none yet. If both are null, the
    // header shows "—" and the footer line is hidden.
    val identity = state.identity ?: CohortPrefs.identity(ctx)
    val channelName = identity?.channelName ?: "—"
    val showSwitcher = remember { androidx.compose.runtime.mutableStateOf(false) }
    val showQr = remember { androidx.compose.runtime.mutableStateOf(false) }
    val showExitConfirm = remember { androidx.compose.runtime.mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChannelHeader(
            channelName = channelName,
            state = state,
            onSwitch = { showSwitcher.value = true },
        )
        if (showSwitcher.value) {
            ChannelSwitcherDialog(
                channelName = channelName,
                onPick = { picked ->
                    showSwitcher.value = false
                    if (picked != channelName) onSwitchChannel(picked)
                },
                onDismiss = { showSwitcher.value = false },
            )
        }
        Spacer(Modifier.height(16.dp))

        TalkerBanner(state = state, viewModel = viewModel)

        // This spacer and the one below share the leftover height equally, which keeps the talk
        // button centred between the banner and the peer strip.
        Spacer(Modifier.weight(1f))

        TalkButton(state = state, viewModel = viewModel)

        Spacer(Modifier.weight(1f))

        PeerStrip(peers = state.peers)

        Spacer(Modifier.height(12.dp))
        AudioRouteButton()

        Spacer(Modifier.height(4.dp))
        // VOX = hands-free alternative to holding the talk button; the switch state is kept in prefs.
        val voxEnabled = androidx.compose.runtime.remember {
            androidx.compose.runtime.mutableStateOf(
                ctx.getSharedPreferences("cohort_prefs", 0).getBoolean("vox_enabled", false))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Switch(
                checked = voxEnabled.value,
                onCheckedChange = { enabled ->
                    voxEnabled.value = enabled
                    ctx.getSharedPreferences("cohort_prefs", 0).edit().putBoolean("vox_enabled", enabled).apply()
                    viewModel.setVoxEnabled(enabled)
                },
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "VOX auto-talk" + if (voxEnabled.value) " · listening (uses more battery)" else "",
                color = if (voxEnabled.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        if (showQr.value) {
            ChannelQrDialog(channelName = channelName, onDismiss = { showQr.value = false })
        }

        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                hasUnreadChat.value = false
                onOpenChat()
            }) {
                Text("Chat", color = MaterialTheme.colorScheme.primary)
                if (hasUnreadChat.value) {
                    androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
                    androidx.compose.foundation.layout.Box(
                        Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                    )
                }
            }
            TextButton(onClick = onOpenHistory) {
                HistoryLabel()
            }
            TextButton(onClick = { showQr.value = true }) {
                ChannelQrLabel()
            }
        }
        if (showExitConfirm.value) {
            AlertDialog(
                onDismissRequest = { showExitConfirm.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showExitConfirm.value = false
                        onExit()
                    }) { ConfirmExitLabel() }
                },
                dismissButton = {
                    TextButton(onClick = { showExitConfirm.value = false }) { DismissExitLabel() }
                },
                title = { ExitDialogTitle() },
                text = { ExitDialogText() },
            )
        }
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onSwUpdate) {
                UpdateLabel()
            }
            TextButton(onClick = {
                viewModel.offDuty()
                onOffDuty()
            }) {
                OffDutyLabel()
            }
            // Exit goes through the confirmation dialog above.
            TextButton(onClick = { showExitConfirm.value = true }) {
                ExitPromptAltLabel()
            }
        }
        // A null status hides the line entirely. An empty string still takes a row.
        if (updateStatus != null) {
            Text(
                updateStatus,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (identity != null) {
            Text(
                "${identity.displayName} #${identity.userId} · v0.8.1 (11)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Number of bars in the waveform strip. */
private const val WAVEFORM_BARS = 72
