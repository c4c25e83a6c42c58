package com.selvinex.ptt.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.PI
import kotlin.math.sin

/** A waveform of the audio level, scrolling right-to-left. */
@Composable
private fun WaveformStrip(viewModel: PttViewModel, color: Color) {
    val bars = 72                              // one bar added per 33 ms sample
    val levels = remember { mutableStateListOf<Float>() }
    val source = viewModel.audioLevel

    // Sample the level on a timer rather than on every upstream emission.
    LaunchedEffect(source) {
        // The effect restarts when the flow instance changes, so stale samples from the previous
        // source are dropped rather than mixed in.
        levels.clear()
        // With no source the list stays empty and the Canvas draws nothing.
        if (source == null) return@LaunchedEffect
        while (true) {
            levels.add(source.value)
            // Caps history at 72 samples, dropping the oldest; at 33 ms each that is about 2.4 s
            // of level.
            if (levels.size > bars) levels.removeAt(0)
            delay(33)
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
    ) {
        if (levels.isEmpty()) return@Canvas
        // Fixed slot width so the waveform scrolls steadily as bars accumulate.
        val slot = size.width / bars
        val midY = size.height / 2f
        // Worked example: width 720 px gives slot 10; with 3 samples the oldest (i = 0) sits at x
        // = 720 − 30 + 5 = 695 and the newest at 715.
        levels.forEachIndexed { i, level ->
            // Right-align all samples: the newest bar lands at the right edge and the
            // line grows leftward, then scrolls once it fills the strip.
            val x = size.width - (levels.size - i) * slot + slot / 2f
            // Height floors at a faint line so silence still shows.
            val amp = (0.06f + level * 0.94f) * (size.height / 2f)
            drawLine(
                color = color.copy(alpha = 0.45f + 0.55f * level),
                start = Offset(x, midY - amp.coerceAtLeast(1.5f)),
                end = Offset(x, midY + amp.coerceAtLeast(1.5f)),
                strokeWidth = slot * 0.55f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/** Five animated bars that follow the audio level. */
@Composable
private fun EqualizerBars(viewModel: PttViewModel, color: Color) {
    val levelFlow: StateFlow<Float>? = viewModel.audioLevel
    // A null flow reads as level 0, so the bars sit at their 18% floor and only the phase moves
    // them.
    val level = if (levelFlow != null) levelFlow.collectAsState().value else 0f
    // Animate the level so the bars move smoothly rather than stepping per sample.
    val animated by animateFloatAsState(
        targetValue = level,
        animationSpec = spring(
            stiffness = Spring.StiffnessMedium,
        ),
        label = "eqLevel",
    )
    // A slow continuous phase keeps the bars alive (breathing) even when the
    // level is momentarily steady, and offsets each bar so they don't move in sync.
    val transition = rememberInfiniteTransition(label = "eqPhase")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "eqPhaseValue",
    )
    Canvas(
        modifier = Modifier
            .size(width = 26.dp, height = 18.dp),
    ) {
        val bars = 5
        // Five bars plus four equal gaps make 9 units, so at 26 dp each bar is about 2.9 dp wide.
        val barW = size.width / (bars * 2f - 1f)           // bar then equal gap
        for (i in 0 until bars) {
            val wave = (0.5f + 0.5f * sin(phase + i * 1.9f)) // 0..1, offset per bar
            // At level 0 every bar is 18% of the height; at level 1 it swings between about 51%
            // and 100% as the wave cycles.
            val h = size.height * (0.18f + 0.82f * animated * (0.4f + 0.6f * wave))
            // Centres bar i in its own unit, since the stroke is drawn on its centre line.
            val x = i * barW * 2f + barW / 2f
            drawLine(
                color = color,
                start = Offset(x, size.height),
                end = Offset(x, size.height - h),
                strokeWidth = barW,
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
private fun PulsingDot(color: Color) {
    val transition = rememberInfiniteTransition(label = "talkerDot")
    // Alpha ramps 0.45 to 1 and back, 900 ms each way, for a 1.8 s cycle.
    val alpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "talkerDotAlpha",
    )
    Box(
        modifier = Modifier
            .size(10.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(color)
    )
}
