/*
 * Shows a button summarising the current audio output and microphone, and opens a dialog listing
 * the choices that AudioRouter reports. Both button labels live in remembered state. They are
 * seeded once from AudioRouter and then updated here on each pick rather than read again. Every
 * pick is passed to AudioRouter at once, so the dialog has no apply or cancel step: Close and
 * dismiss only hide it.
 */
package com.selvinex.ptt.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp

/**
 * Button showing the current audio output and microphone; tapping it opens a
 * dialog to pick either.
 */
@Composable
fun AudioRouteButton(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Read only on first composition, so a route change made outside this dialog does not show in
    // the button until the composable is recreated.
    var currentLabel by remember { mutableStateOf(AudioRouter.currentLabel(ctx)) }
    var currentMicLabel by remember { mutableStateOf(AudioRouter.currentInputLabel(ctx)) }

    // Tapping only raises the flag. Everything that reads the lists or changes routes happens
    // inside the dialog.
    OutlinedButton(onClick = { open = true }, modifier = modifier) {
        Text(
            "🔊 $currentLabel · 🎙 $currentMicLabel",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    if (open) {
        // These remembers sit inside the if-block, so Compose forgets them when the dialog closes.
        // Each reopening queries AudioRouter again, which lets a device added in between appear.
        val options  = remember { AudioRouter.available(ctx) }
        val inputs   = remember { AudioRouter.availableInputs(ctx) }
        // The microphone choice is tracked by its type value, while the output choice below is
        // tracked by its label.
        var selInput by remember { mutableStateOf(AudioRouter.selectedInputType(ctx)) }

        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text("Close") }
            },
            title = { Text("Audio", style = MaterialTheme.typography.titleMedium) },
            text = {
                Column {
                    // ── Speaker / output section ──
                    Text("OUTPUT", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary)
                    // The selected row is found by comparing labels with currentLabel, so two
                    // options sharing a label would both show as selected.
                    for (o in options) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // AudioRouter is told first and the label is updated after.
                                    // The row click and the RadioButton's own onClick repeat the
                                    // same two steps, so either target works.
                                    AudioRouter.select(ctx, o)
                                    currentLabel = o.label
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = o.label == currentLabel,
                                onClick  = {
                                    AudioRouter.select(ctx, o)
                                    currentLabel = o.label
                                },
                            )
                            Text(o.label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }

                    // ── Microphone section ──
                    Text("MICROPHONE", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 10.dp))
                    for (inp in inputs) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    AudioRouter.selectInput(ctx, inp)
                                    selInput = inp.type
                                    // A type of zero or below shows as "Auto" on the button
                                    // instead of the entry's own label. For example, an entry with
                                    // type 0 sets currentMicLabel to "Auto", while one with type 7
                                    // uses inp.label.
                                    currentMicLabel = if (inp.type <= 0) "Auto" else inp.label
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Selection compares inp.type with selInput, so entries that share a
                            // type would highlight together.
                            RadioButton(
                                selected = inp.type == selInput,
                                onClick  = {
                                    AudioRouter.selectInput(ctx, inp)
                                    selInput = inp.type
                                    currentMicLabel = if (inp.type <= 0) "Auto" else inp.label
                                },
                            )
                            Text(inp.label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // Unlike outputs, a microphone pick is only stated to apply from the next
                    // transmission, and this line tells the user so.
                    Text(
                        "Mic changes take effect on the next transmission.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            },
        )
    }
}
