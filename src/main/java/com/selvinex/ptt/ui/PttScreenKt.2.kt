package com.selvinex.ptt.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvinex.ptt.core.api.EngineState
import com.selvinex.ptt.core.api.FloorState

// Large circular push-to-talk button: colours follow the floor state, the border pulses
// while a floor request is pending, and an upward drag latches hands-free mode.
@Composable
private fun TalkButton(state: EngineState, vm: PttViewModel) {
    val haptics = LocalHapticFeedback.current
    val floor = state.floor
    val isTalking = floor == FloorState.TALKING
    // QUEUED counts as pending as well, so both states get the pulsing amber border and the
    // "REQUESTING…" label.
    val isPending = !isTalking && (floor == FloorState.PENDING || floor == FloorState.QUEUED)
    // Only another member holding the floor counts as busy; a talker name that refers to this
    // device never dims the button.
    val remoteBusy = !isTalking && !isPending && state.talkerName != null && !state.talkerIsSelf

    // Keyed on floor, so the haptic fires once each time the floor becomes TALKING, not on every
    // recomposition.
    LaunchedEffect(floor) {
        if (state.floor == FloorState.TALKING) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    val scale by animateFloatAsState(
        targetValue = if (isTalking) 1.05f else 1f,
        label = "pttScale",
    )

    // Pulse the pending border while the floor request is in flight.
    val pendingAlpha = rememberInfiniteTransition(label = "pendingPulse").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pendingAlpha",
    )
    // Colour used while the floor request is pending.
    val pendingAmber = PttColors.pending()
    val bg = when {
        isTalking -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surface
    }
    val border = when {
        isTalking -> MaterialTheme.colorScheme.primary
        isPending -> pendingAmber.copy(alpha = pendingAlpha.value)
        remoteBusy -> MaterialTheme.colorScheme.outline
        else -> MaterialTheme.colorScheme.primary
    }
    val content = when {
        isTalking -> MaterialTheme.colorScheme.onPrimary
        isPending -> pendingAmber
        else -> MaterialTheme.colorScheme.onSurface
    }

    // Set when an upward drag latches the press into hands-free mode.
    var locked by remember { mutableStateOf(false) }
    // Dropping the latch whenever the floor leaves TALKING means the next press always starts in
    // hold mode.
    LaunchedEffect(floor) {
        if (state.floor != FloorState.TALKING) locked = false
    }

    // The latched case must come before plain talking, or the hands-free label would never show.
    val label = when {
        isTalking && locked -> "🔒 HANDS-FREE — tap to stop"
        isTalking -> "ON AIR — release to stop"
        isPending -> "REQUESTING…"
        remoteBusy -> "CHANNEL BUSY"
        else -> "HOLD TO TALK"
    }
    val hint: String? = if (!isTalking && !isPending && !remoteBusy) "hold · drag ↑ to lock" else null

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Example: a 300dp width gives 195dp; wide screens are capped at 260dp.
        val size = minOf(260.dp, maxWidth * 0.65f)

        // Ring around the button, active while talking or while a remote talker holds the floor.
        val incoming = remoteBusy && state.talkerName != null
        // With a 260dp button the ring is 304dp across with an inner radius of 136dp, leaving a
        // 6dp gap outside the button edge.
        AudioRing(
            viewModel = vm,
            active = isTalking || incoming,
            color = if (isTalking) MaterialTheme.colorScheme.primary else PttColors.forMode(state.mode),
            diameter = size + 44.dp,
            innerRadius = size / 2 + 6.dp,
        )
        Box(
            modifier = Modifier
                .size(size)
                .scale(scale)
                .alpha(if (remoteBusy) 0.45f else 1f)
                .clip(CircleShape)
                .background(bg)
                .border(3.dp, border, CircleShape)
                .pointerInput(Unit) {
                    // With a Unit key this loop is never restarted; it reads the current latch
                    // through its state holder.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        if (locked) {
                            // A tap while hands-free ends the transmission.
                            vm.releaseTalk()
                            // The up of the stopping tap is consumed here so it cannot start a new
                            // press.
                            waitForUpOrCancellation()
                            return@awaitEachGesture
                        }
                        vm.pressTalk()
                        do {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is no longer reported, the gesture is treated
                            // as ended.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            // Dragging upward beyond the touch slop latches hands-free mode.
                            if (!locked && down.position.y - change.position.y > viewConfiguration.touchSlop) {
                                // Screen y grows downward, so a positive difference is upward
                                // movement; the latch is set at most once per gesture.
                                locked = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                        } while (change.pressed)
                        // A latched press keeps transmitting after lift; it ends on the next tap
                        // or when the floor leaves TALKING. A cancelled gesture also ends the loop
                        // and releases.
                        if (!locked) vm.releaseTalk()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🎙", fontSize = 64.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    label,
                    color = content,
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    ),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                if (hint != null) {
                    Text(
                        hint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
