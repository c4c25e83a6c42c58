package com.selvinex.ptt.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvinex.ptt.core.api.EngineState

// Banner showing who currently holds the channel; while someone talks it adds a waveform strip.
@Composable
private fun TalkerBanner(state: EngineState, viewModel: PttViewModel) {
    val container = when {
        state.talkerName == null -> MaterialTheme.colorScheme.surfaceVariant
        state.talkerIsSelf -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surface
    }
    // Only a remote talker gets an outline; the idle and self states are set apart by their tinted
    // container alone.
    val border = if (state.talkerName != null && !state.talkerIsSelf) {
        BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    } else null
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = container, border = border) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Branch order matches the container colour: a null name means idle whatever
                // talkerIsSelf holds, so self is tested only once someone holds the channel.
                when {
                    state.talkerName == null -> Text(
                        "Channel idle · hold to talk",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    state.talkerIsSelf -> Text(
                        "You are talking",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    else -> {
                        // The equalizer bars, tinted by the channel mode, appear only for a remote
                        // talker, never for your own speech.
                        EqualizerBars(viewModel, PttColors.forMode(state.mode))
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "«${state.talkerName}» is talking",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
            // Unlike the bars, the waveform shows for both self and remote talkers: primary colour
            // for self, the mode colour otherwise.
            if (state.talkerName != null) {
                Spacer(Modifier.height(8.dp))
                WaveformStrip(
                    viewModel,
                    color = if (state.talkerIsSelf) MaterialTheme.colorScheme.primary else PttColors.forMode(state.mode),
                )
            }
        }
    }
}
