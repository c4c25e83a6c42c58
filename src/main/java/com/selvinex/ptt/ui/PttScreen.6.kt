package com.selvinex.ptt.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvinex.ptt.core.api.Peer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun AudioRing(
    viewModel: PttViewModel,
    active: Boolean,
    color: Color,
    diameter: Dp,
    innerRadius: Dp,
) {
    // Collection and both animations exist only while active, so reactivating restarts the spring
    // and the phase.
    if (!active) return

    val levelFlow = viewModel.audioLevel
    // A null flow draws the ring at its idle minimum rather than skipping it.
    val amplitude = levelFlow?.collectAsState()?.value ?: 0f
    val smoothed = animateFloatAsState(amplitude, spring(stiffness = 400f), label = "ringLevel")

    // Slow phase oscillation — gives the shimmer continuity independent of audio.
    val phase = rememberInfiniteTransition(label = "ringPhase")
    val orbit by phase.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "ringPhaseValue",
    )

    Canvas(
        modifier = Modifier.size(diameter),
        onDraw = {
            val bars = 48
            val startAngle = -PI.toFloat() / 2f
            val sweep = 2f * PI.toFloat() / bars.toFloat()
            val cx = size.width / 2f
            val cy = size.height / 2f
            val rIn = innerRadius.toPx()
            val rOut = size.minDimension / 2f - rIn
            val barW = 3.dp.toPx()

            for (i in 0 until bars) {
                val angle = startAngle + sweep * i
                // Per-bar bias so the waveform pattern rotates around the ring.
                val bias = ((sin(orbit * 2f + i * 0.9f) * 0.5f + 0.5f) * 0.65f) + 0.35f
                // Bar length is 12% of rOut at silence and grows with level times bias, where bias
                // runs 0.35 to 1. At level 0.5 and bias 1: 0.5 × 0.88 + 0.12 = 0.56 of rOut. While
                // the level stays at most 1, bars end inside the canvas edge.
                val len = rOut * (smoothed.value * 0.88f * bias + 0.12f)
                val dx = cos(angle)
                val dy = sin(angle)
                drawLine(
                    color.copy(alpha = smoothed.value * 0.65f + 0.35f),
                    start = Offset(cx + rIn * dx, cy + rIn * dy),
                    end = Offset(cx + (rIn + len) * dx, cy + (rIn + len) * dy),
                    strokeWidth = barW,
                    cap = androidx.compose.ui.graphics.StrokeCap.Round,
                )
            }
        },
    )
}

@Composable
private fun PeerStrip(peers: List<Peer>) {
    // An empty list shows a hint instead of an empty row.
    if (peers.isEmpty()) {
        Text(text = "No teammates in range", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }

    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // Keys must be unique, since LazyRow rejects duplicate keys; a repeated userId would fail
        // at layout.
        items(items = peers, key = { it.userId }) { peer ->
            PeerStripItem(peer)
        }
    }
}
