package com.selvinex.ptt.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Lets the user pick a recent channel, type a new channel name, or scan a channel QR code.
@Composable
private fun ChannelSwitcherDialog(
    currentChannel: String,
    onSwitch: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Read once when the dialog first composes; the recent list doesn't refresh while the dialog
    // stays open.
    val recents = remember { CohortPrefs.recentChannels(context) }
    var newChannel by remember { mutableStateOf("") }
    var scanError by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Switch channel", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // The RECENT heading appears only when at least one recent channel exists.
                if (recents.isNotEmpty()) {
                    Text("RECENT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    recents.forEach { ch ->
                        val isCurrent = ch.equals(currentChannel, ignoreCase = true)
                        val label = if (isCurrent) "$ch  ·  current" else ch
                        // The current channel matches case-insensitively, and its row is shown but
                        // disabled so it can't be re-selected.
                        Text(
                            label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !isCurrent) { onSwitch(ch) }
                                .padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            ),
                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                OutlinedTextField(
                    value = newChannel,
                    onValueChange = { newChannel = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New channel") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Blank or whitespace-only input can't switch; surrounding spaces are trimmed,
                    // so "  ops " switches to "ops".
                    TextButton(
                        onClick = { if (newChannel.isNotBlank()) onSwitch(newChannel.trim()) },
                        enabled = newChannel.isNotBlank(),
                    ) { Text("Switch") }
                    // Clear the previous error before each scan so an old message doesn't linger
                    // during a new attempt.
                    TextButton(onClick = {
                        scanError = null
                        ChannelQr.scan(context) { channel, err ->
                            if (channel != null) onSwitch(channel)
                            // Assigned even after a successful switch, so a null error clears any
                            // shown message.
                            scanError = err
                        }
                    }) { Text("Scan QR") }
                }
                // A local copy is needed because a delegated state property can't be smart-cast to
                // non-null.
                val err = scanError
                if (err != null) {
                    Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
