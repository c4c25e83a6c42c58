/*
 * Renders the main push-to-talk screen from one EngineState collected from the view model,
 * stacking a channel header, talker banner, large talk button, peer strip and action rows from top
 * to bottom. Presses, releases and hands-free taps on the button go to the view model as pttDown
 * and pttUp, and the floor state that comes back drives the button's colours, label, haptics and
 * audio ring. The view model's optional audio-level flow feeds three visualisers: a sampled
 * waveform strip, equalizer bars and a radial ring of bars. Channel switching and the QR view open
 * as dialogs here; chat, history, update, off-duty and exit go to callbacks supplied by the
 * caller, and the VOX switch is stored in shared preferences.
 */
package com.selvinex.ptt.ui

import android.content.Context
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvinex.ptt.core.api.EngineState
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Surface
import com.selvinex.ptt.core.api.PttMode
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.Dp
import com.selvinex.ptt.core.api.Peer
import kotlin.math.cos
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.draw.scale
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.update.UpdateManager

/**
 * Stateless apart from local dialog flags and the chat dot. Every visual reads the same `state`
 * snapshot, so one EngineState emission recomposes the header, banner, button and peer strip
 * together.
 */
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
    // Held in remember, so the dot survives recomposition but is lost when the composable leaves
    // the composition. Only the Chat button clears it.
    val hasUnreadChat = remember { mutableStateOf(false) }
    // Dot = messages that arrive while this screen is showing and Chat isn't open.
    LaunchedEffect(state.running) {
        // The effect restarts whenever `running` flips, so the collector re-attaches to whatever
        // flow the view model exposes at that moment. When chatFlow is null the effect does
        // nothing and the dot never lights.
        viewModel.chatFlow?.collect { hasUnreadChat.value = true }
    }
    // Prefers the engine's live identity and falls back to the stored one, so the header still
    // names a channel before the engine reports it.
    val identity = state.identity ?: CohortPrefs.identity(ctx)
    // With no identity at all, the dash placeholder is shown and is also passed to the switcher as
    // the current channel.
    val channelName = identity?.channelName ?: "—"
    // Three independent dialog flags. Each dialog is composed only while its flag is true and
    // clears the flag itself on dismiss.
    val showSwitcher = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    val showExitConfirm = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tapping the channel name raises the switcher flag; the dialog itself is composed just
        // below.
        ChannelHeader(
            channelName = channelName,
            state = state,
            onTapChannel = { showSwitcher.value = true },
        )
        if (showSwitcher.value) {
            // The dialog closes before switching, and the callback fires only for a different
            // name. The comparison is exact, so picking "Work" while on "Work" only closes the
            // dialog.
            ChannelSwitcherDialog(
                currentChannel = channelName,
                onSwitch = { picked ->
                    showSwitcher.value = false
                    if (picked != channelName) onSwitchChannel(picked)
                },
                onDismiss = { showSwitcher.value = false },
            )
        }
        Spacer(Modifier.height(16.dp))

        TalkerBanner(state = state, viewModel = viewModel)

        // Paired with the weight spacer after the button, this splits the leftover height equally,
        // which centres the talk button vertically between the banner and the peer strip.
        Spacer(Modifier.weight(1f))

        TalkButton(state = state, vm = viewModel)

        Spacer(Modifier.weight(1f))

        PeerStrip(peers = state.peers)

        Spacer(Modifier.height(12.dp))
        AudioRouteButton()

        Spacer(Modifier.height(4.dp))
        // VOX = hands-free alternative to holding the talk button; the switch state is kept in prefs.
        val voxEnabled = remember {
            // Read from prefs once, when first composed; afterwards the in-memory state is the
            // source for the switch.
            mutableStateOf(
                ctx.getSharedPreferences("cohort_prefs", Context.MODE_PRIVATE).getBoolean("vox_enabled", false))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Each toggle writes the state, the prefs and the view model in that order, so the
            // switch, storage and engine all agree after one tap.
            Switch(
                checked = voxEnabled.value,
                onCheckedChange = { enabled ->
                    voxEnabled.value = enabled
                    ctx.getSharedPreferences("cohort_prefs", Context.MODE_PRIVATE).edit().putBoolean("vox_enabled", enabled).apply()
                    viewModel.setVoxEnabled(enabled)
                },
            )
            Spacer(Modifier.width(8.dp))
            // The if-expression is the right operand of the plus, so the battery note is appended
            // only while VOX is on.
            Text(
                "VOX auto-talk" + if (voxEnabled.value) " · listening (uses more battery)" else "",
                color = if (voxEnabled.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Composed only while the flag is set; the dialog's dismiss clears the flag.
        if (showQr.value) {
            ChannelQrDialog(channelName = channelName, onDismiss = { showQr.value = false })
        }

        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The dot is cleared before navigating, so returning to this screen shows it again
            // only for messages that arrive later.
            TextButton(onClick = {
                hasUnreadChat.value = false
                onOpenChat()
            }) {
                Text("Chat", color = MaterialTheme.colorScheme.primary)
                if (hasUnreadChat.value) {
                    Spacer(Modifier.width(4.dp))
                    // An 8 dp filled circle next to the label serves as the unread marker.
                    Box(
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
        // AlertDialog opens in its own window, so its place in this Column does not affect the
        // layout. Only the confirm button reaches onExit.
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
            // The view model is told first, then the caller navigates away, so the engine's
            // off-duty step is already requested when this screen leaves.
            TextButton(onClick = {
                viewModel.offDuty()
                onOffDuty()
            }) {
                OffDutyLabel()
            }
            // Exit goes through the confirmation dialog above.
            TextButton(onClick = { showExitConfirm.value = true }) {
                ExitLabel()
            }
        }
        // A null status hides the line entirely rather than leaving an empty gap.
        if (updateStatus != null) {
            Text(
                updateStatus,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (identity != null) {
            // Shows name, numeric user id and the build's version name and code, for example "Ana
            // #42 · v1.3 (13)".
            Text(
                "${identity.displayName} #${identity.userId} · v${UpdateManager.VERSION_NAME} (${UpdateManager.VERSION_CODE})",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Number of bars in the waveform strip. */
private const val WAVEFORM_BARS = 72

/**
 * Pairs a display label with the channel name to join. In the list below, each label equals its
 * name.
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
 * Derived from the list, so it stays 6 until an entry is added or removed.
 */
val MAX_QUICK_CHANNELS = QUICK_SWITCH_CHANNELS.size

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
        // The whole row, name plus arrow glyph, is the tap target that opens the switcher.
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
            text = "v${UpdateManager.VERSION_NAME} (${UpdateManager.VERSION_CODE})",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(8.dp))
        // The peer count is the size of the current peer list, so it updates with each
        // EngineState.
        ModeChip(state.mode, state.peers.size)

        // A blank status line adds neither the text nor its 4 dp spacer.
        if (state.statusLine.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(state.statusLine, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ── Channel switcher bottom sheet ────────────────────────────────────────────

data class ChannelInfo(val name: String, val lastUsed: String, val isActive: Boolean)

/**
 * Pill showing the current link mode and how many peers are nearby. With no link the chip
 * is outlined and transparent instead of tinted with the mode's accent.
 */
@Composable
private fun ModeChip(mode: PttMode, peerCount: Int) {
    /**
     * The accent tints the dot, text and background even for NO_LINK. In that case only the dot
     * keeps it, because the text and fill switch to neutral colours below.
     */
    val accent = PttColors.forMode(mode)
    /**
     * Used as an expression with no else branch, so it must stay exhaustive: a new PttMode value
     * will not compile until it gets a label here.
     */
    val label = when (mode) {
        PttMode.CLOUD -> "GLOBAL"
        PttMode.DIRECT -> "DIRECT"
        PttMode.MESH -> "MESH"
        PttMode.BRIDGED -> "BRIDGED"
        PttMode.NO_LINK -> "NO LINK"
    }
    val noLink = mode == PttMode.NO_LINK
    /**
     * RoundedCornerShape(50) means 50 percent corners, which turns any size into a pill. The tint
     * is the accent at 12 percent alpha.
     */
    Surface(
        shape = RoundedCornerShape(50),
        color = if (noLink) Color.Transparent else accent.copy(alpha = 0.12f),
        border = if (noLink) BorderStroke(1.dp, MaterialTheme.colorScheme.outline) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(accent)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "$label \u00b7 $peerCount nearby",
                color = if (noLink) MaterialTheme.colorScheme.onSurfaceVariant else accent,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// Banner showing who currently holds the channel; while someone talks it adds a waveform strip.
@Composable
private fun TalkerBanner(state: EngineState, viewModel: PttViewModel) {
    // Three cases: nobody holds the floor (surfaceVariant), this user holds it (primaryContainer),
    // or another user holds it (surface plus an outline).
    val container = when {
        state.talkerName == null -> MaterialTheme.colorScheme.surfaceVariant
        state.talkerIsSelf -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surface
    }
    // Only a remote talker gets the outline, which sets it apart from the plain surface colour
    // used for that case.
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
                        // The equalizer appears only beside a remote talker's name; the self case
                        // shows text alone.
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
            // Any talker, self or remote, adds the waveform. Self uses the primary colour, and a
            // remote talker uses the mode accent.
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

/** A waveform of the audio level, scrolling right-to-left. */
@Composable
private fun WaveformStrip(viewModel: PttViewModel, color: Color) {
    // Shared between the sampling loop and the Canvas. As a snapshot list, each add or remove
    // triggers a redraw without other state.
    val levels = remember { mutableStateListOf<Float>() }
    // May be null, in which case the strip stays empty.
    val source = viewModel.audioLevel

    // Sample the level on a timer rather than on every upstream emission.
    LaunchedEffect(source) {
        levels.clear()
        if (source == null) return@LaunchedEffect
        // One sample every 33 ms is roughly 30 per second. A full strip of 72 bars therefore
        // covers about 2.4 seconds.
        while (true) {
            levels.add(source.value)
            // Drops the oldest sample, so the list never exceeds WAVEFORM_BARS and indices stay
            // aligned with slots.
            if (levels.size > WAVEFORM_BARS) levels.removeAt(0)
            delay(33)
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
    ) {
        // Before the first sample arrives nothing is drawn, not even the baseline.
        if (levels.isEmpty()) return@Canvas
        // Fixed slot width so the waveform scrolls steadily as bars accumulate.
        val slot = size.width / WAVEFORM_BARS
        val midY = size.height / 2f
        // Worked example, 720 px wide with 3 samples: i=0 gives x=720-30+5=695 and i=2 gives
        // x=715. The newest bar therefore sits at the right edge, centred in its slot.
        levels.forEachIndexed { i, level ->
            // Right-align all samples: the newest bar lands at the right edge and the
            // line grows leftward, then scrolls once it fills the strip.
            val x = size.width - (levels.size - i) * slot + slot / 2f
            // Height floors at a faint line so silence still shows.
            val amp = (0.06f + level * 0.94f) * (size.height / 2f)
            // Alpha rises with the level, from 0.45 at level 0 to 1.0 at level 1. The line is at
            // least 3 px tall in total, and its stroke is 55 percent of the slot, leaving a gap
            // between bars.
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
    // Nullable because the view model may have no audio source. The level is then a constant 0 and
    // only the breathing phase moves the bars.
    val levelFlow: StateFlow<Float>? = viewModel.audioLevel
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
    // One full sine period every 1200 ms, restarting from 0 with linear easing so the motion has
    // no visible seam.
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
        // Five bars and four equal gaps make 9 units. At 26 dp wide, each bar and each gap is
        // about 2.9 dp.
        val barW = size.width / (bars * 2f - 1f)           // bar then equal gap
        for (i in 0 until bars) {
            // Each bar is 1.9 radians ahead of the previous one, which keeps neighbouring bars out
            // of step.
            val wave = (0.5f + 0.5f * sin(phase + i * 1.9f)) // 0..1, offset per bar
            // At level 0 every bar rests at 18 percent of the height. At level 1, a bar whose wave
            // value is 0 reaches 0.18+0.82*0.4, about 51 percent, and one whose wave value is 1
            // reaches the full height.
            val h = size.height * (0.18f + 0.82f * animated * (0.4f + 0.6f * wave))
            // Centre of bar i: its left edge i*2*barW plus half a bar. The bars grow upward from
            // the bottom edge.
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

/**
 * A 10 dp dot whose alpha swings between 0.45 and 1 every 900 ms and back. Every peer chip runs
 * its own copy.
 */
@Composable
private fun PulsingDot(color: Color) {
    val transition = rememberInfiniteTransition(label = "talkerDot")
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

/**
 * A radial meter drawn around the talk button. The caller sizes it so the bars fill the band
 * between the button's edge and the ring's outer diameter.
 */
@Composable
private fun AudioRing(
    viewModel: PttViewModel,
    active: Boolean,
    color: Color,
    diameter: Dp,
    innerRadius: Dp,
) {
    // Returns before any state or animation is created, so an inactive ring has no running
    // transitions.
    if (!active) return

    val levelFlow = viewModel.audioLevel
    // Without a level flow the amplitude is 0. The ring then still draws short bars of 12 percent
    // length at 0.35 alpha.
    val amplitude = levelFlow?.collectAsState()?.value ?: 0f
    // A spring of stiffness 400 smooths sample-to-sample jumps in bar length.
    val smoothed = animateFloatAsState(amplitude, spring(stiffness = 400f), label = "ringLevel")

    // Slow phase oscillation — gives the shimmer continuity independent of audio.
    val phase = rememberInfiniteTransition(label = "ringPhase")
    // The orbit completes every 2600 ms. The bias below uses twice this angle, so the pattern
    // cycles twice per orbit.
    val orbit by phase.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "ringPhaseValue",
    )

    // 48 bars start at the top (minus pi/2) and step 7.5 degrees clockwise. rOut is the outward
    // room left after the inner radius. From TalkButton's sizes, (size+44)/2-(size/2+6) is 16 dp
    // whatever the button size.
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
                // A silent level gives 12 percent of rOut, about 1.9 dp for a 16 dp band. A full
                // level with full bias gives 100 percent, reaching the ring's outer edge.
                val len = rOut * (smoothed.value * 0.88f * bias + 0.12f)
                val dx = cos(angle)
                val dy = sin(angle)
                // The alpha follows the smoothed level, from 0.35 when silent to 1.0 at full
                // level, and every bar shares it.
                drawLine(
                    color.copy(alpha = smoothed.value * 0.65f + 0.35f),
                    start = Offset(cx + rIn * dx, cy + rIn * dy),
                    end = Offset(cx + (rIn + len) * dx, cy + (rIn + len) * dy),
                    strokeWidth = barW,
                    cap = StrokeCap.Round,
                )
            }
        },
    )
}

@Composable
private fun PeerStrip(peers: List<Peer>) {
    // An empty peer list shows a text line in place of the row, and the function returns early.
    if (peers.isEmpty()) {
        Text(text = "No teammates in range", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }

    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // userId is the item key, so chips keep their identity and animation state as the list
        // reorders. LazyRow requires keys to be unique, so the list must not contain one userId
        // twice.
        items(items = peers, key = { it.userId }) { peer ->
            PeerStripItem(peer)
        }
    }
}

@Composable
private fun PeerStripItem(peer: Peer) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip's dot pulses on its own; the dot is not tied to whether that peer is
            // talking.
            PulsingDot(MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text(peer.displayName, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
        }
    }
}

// Lets the user pick a recent channel, type a new channel name, or scan a channel QR code.
@Composable
private fun ChannelSwitcherDialog(
    currentChannel: String,
    onSwitch: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Read once each time the dialog is composed, and the dialog is composed anew on each open, so
    // every open shows the current recents list.
    val recents = remember { CohortPrefs.recentChannels(context) }
    var newChannel by remember { mutableStateOf("") }
    var scanError by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Switch channel", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                if (recents.isNotEmpty()) {
                    Text("RECENT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    recents.forEach { ch ->
                        val isCurrent = ch.equals(currentChannel, ignoreCase = true)
                        val label = if (isCurrent) "$ch  ·  current" else ch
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
                // Holds raw input; trimming happens only when it is submitted.
                OutlinedTextField(
                    value = newChannel,
                    onValueChange = { newChannel = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New channel") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { if (newChannel.isNotBlank()) onSwitch(newChannel.trim()) },
                        enabled = newChannel.isNotBlank(),
                    ) { Text("Switch") }
                    TextButton(onClick = {
                        scanError = null
                        ChannelQr.scan(context) { channel, err ->
                            if (channel != null) onSwitch(channel)
                            scanError = err
                        }
                    }) { Text("Scan QR") }
                }
                // Copied to a local so the null check smart-casts; the delegated var cannot be
                // smart-cast.
                val err = scanError
                if (err != null) {
                    Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// Large circular push-to-talk button: colours follow the floor state, the border pulses
// while a floor request is pending, and an upward drag latches hands-free mode.
@Composable
private fun TalkButton(state: EngineState, vm: PttViewModel) {
    val haptics = LocalHapticFeedback.current
    val floor = state.floor
    // The three flags are exclusive: talking wins, then pending (PENDING or QUEUED), then
    // remoteBusy, which needs another user as talker. If none holds, the button is idle.
    val isTalking = floor == FloorState.TALKING
    val isPending = !isTalking && (floor == FloorState.PENDING || floor == FloorState.QUEUED)
    val remoteBusy = !isTalking && !isPending && state.talkerName != null && !state.talkerIsSelf

    // Keyed on the floor value, so it runs each time the floor changes and vibrates only on entry
    // into TALKING.
    LaunchedEffect(floor) {
        if (state.floor == FloorState.TALKING) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    // Grows to 105 percent while on air; the default spring animates the change both ways.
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
    // Priority follows the flags: primary while talking, pulsing amber while pending, outline
    // while a remote user talks, primary when idle.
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
    // Whenever the floor changes to anything but TALKING the latch is cleared, so the next press
    // behaves as a normal hold.
    LaunchedEffect(floor) {
        if (state.floor != FloorState.TALKING) locked = false
    }

    // Checked in order, so the hands-free label needs both TALKING and the latch.
    val label = when {
        isTalking && locked -> "🔒 HANDS-FREE — tap to stop"
        isTalking -> "ON AIR — release to stop"
        isPending -> "REQUESTING…"
        remoteBusy -> "CHANNEL BUSY"
        else -> "HOLD TO TALK"
    }
    // The hint appears only in the idle state.
    val hint: String? = if (!isTalking && !isPending && !remoteBusy) "hold · drag ↑ to lock" else null

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The button is capped at 260 dp or 65 percent of the width. On a 360 dp wide screen that
        // is 234 dp.
        val size = minOf(260.dp, maxWidth * 0.65f)

        // Ring around the button, active while talking or while a remote talker holds the floor.
        val incoming = remoteBusy && state.talkerName != null
        // Declared before the button inside a centred box, so the ring draws behind it. Its 44 dp
        // larger diameter leaves a 22 dp margin on each side.
        AudioRing(
            viewModel = vm,
            active = isTalking || incoming,
            color = if (isTalking) MaterialTheme.colorScheme.primary else PttColors.forMode(state.mode),
            diameter = size + 44.dp,
            innerRadius = size / 2 + 6.dp,
        )
        // Scale comes before clip and border, so the circle, border and hit area all grow
        // together. The 0.45 alpha while busy is visual only; presses still reach pttDown.
        Box(
            modifier = Modifier
                .size(size)
                .scale(scale)
                .alpha(if (remoteBusy) 0.45f else 1f)
                .clip(CircleShape)
                .background(bg)
                .border(3.dp, border, CircleShape)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // While latched, a new touch only ends the transmission. Waiting for the
                        // up or cancel consumes the rest of that touch, so it does not start a new
                        // press.
                        if (locked) {
                            // A tap while hands-free ends the transmission.
                            vm.pttUp()
                            waitForUpOrCancellation()
                            return@awaitEachGesture
                        }
                        // Sent on first contact, before any movement is seen.
                        vm.pttDown()
                        // Finger travel alone, so the button moving under a still finger is no drag.
                        var rise = 0f
                        do {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is no longer in the event, the loop ends as
                            // if released.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            // Dragging upward beyond the touch slop latches hands-free mode.
                            rise -= change.positionChange().y
                            if (!locked && rise > viewConfiguration.touchSlop) {
                                // Screen y grows downward, so a negative change is upward
                                // movement; the latch is set at most once per gesture.
                                locked = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                        } while (change.pressed)
                        // A latched press leaves the transmission running; only the later tap,
                        // handled above, sends pttUp.
                        if (!locked) vm.pttUp()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The emoji size is fixed in sp, so it scales with the font setting but not with
                // the button size.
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
                // Null outside the idle state, so the label sits alone while talking, pending or
                // busy.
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

/**
 * Each label composable here wraps one fixed string in the primary colour used by the action rows.
 */
@Composable
private fun HistoryLabel() {
    Text("History", color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun ChannelQrLabel() {
    Text("Channel QR", color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun UpdateLabel() {
    Text("Update", color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun OffDutyLabel() {
    Text("Off duty", color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun ExitLabel() {
    Text("Exit", color = MaterialTheme.colorScheme.primary)
}

/**
 * The title and body text of the exit confirmation dialog in PttScreen.
 */
@Composable
private fun ExitDialogTitle() {
    Text("Exit Cohort?", fontWeight = FontWeight.Bold)
}

@Composable
private fun ExitDialogText() {
    Text("This stops the walkie-talkie and closes the app.")
}

/**
 * Confirm and dismiss labels carry no colour and use the dialog's default button styling.
 */
@Composable
private fun ConfirmExitLabel() {
    Text("Exit")
}

@Composable
private fun DismissExitLabel() {
    Text("Cancel")
}
