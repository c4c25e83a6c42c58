/*
 * Shows a form for name and channel, with the text kept in Compose state. When Continue is
 * pressed, both values are trimmed and handed to onComplete. Continue stays disabled while either
 * field is empty or only spaces. Below the button, a permission error and an update-check result
 * appear when the caller passes non-null text. The update button only reports the tap to the
 * caller.
 */
package com.selvinex.ptt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * First-run page: the user's name and channel, prefilled with the saved ones.
 * Continue hands both back trimmed; it is enabled only when neither is blank.
 */
@Composable
fun ProvisioningScreen(
    initialName: String,
    initialChannel: String,
    permissionError: String?,
    onComplete: (String, String) -> Unit,
    onCheckUpdates: () -> Unit,
    updateMessage: String?,
) {
    // Remembered without a key, so a later initialName from the caller never overwrites what the
    // user typed.
    var name by remember { mutableStateOf(initialName) }
    // A new channel handed in (a join link) replaces the field; the name typed so far stays.
    var channel by remember(initialChannel) { mutableStateOf(initialChannel) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Cohort",
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            text = "Push-to-talk for your team, over nearby devices or the internet.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your name") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = channel,
            onValueChange = { channel = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Channel") },
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))
        // For example, name "  Alice " and channel "ops" reach onComplete as "Alice" and "ops". A
        // name of "   " keeps the button disabled.
        Button(
            onClick = { onComplete(name.trim(), channel.trim()) },
            enabled = name.isNotBlank() && channel.isNotBlank(),
        ) { Text("Continue") }
        // A null error hides both the text and its spacer.
        if (permissionError != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                permissionError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onCheckUpdates) { Text("Check for updates") }
        // The caller owns this text, and null shows nothing under the button.
        if (updateMessage != null) {
            Text(
                updateMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
