package com.selvinex.ptt.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.api.MessageHistory
import com.selvinex.ptt.core.api.Peer
import com.selvinex.ptt.core.transcribe.ModelManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The History page: the channel's timeline of talk bursts and text messages from
 * [MessageHistory], below a header with a back arrow and the transcription opt-in card.
 * Voice rows get a play button when [VoicePlayer] has their audio.
 *
 * The composable takes the [PttViewModel] and renders whatever `historyOrNull` exposes;
 * it never starts or closes the store. Without a store the timeline is empty.
 */
@Composable
fun HistoryScreen(
    viewModel: PttViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System Back leaves this page through onBack instead of leaving the app.
    BackHandler(enabled = true, onBack = onBack)

    val vmState by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Timeline of the user's channel (from the engine's identity, else the saved one);
    // an empty flow when no history store is available.
    val channelId = vmState.identity?.channelId ?: CohortPrefs.identity(context)?.channelId ?: 0
    val hist = viewModel.historyOrNull
    // Keyed on the store and channel so the flow is built once per pair. Without remember, each
    // recomposition would create a new flow and restart collection.
    val timelineFlow = remember(hist, channelId) {
        hist?.observeTimeline(channelId) ?: flowOf(emptyList<HistoryEntry>())
    }
    // Starts as an empty list, so the empty-state text shows until the first emission arrives.
    val timeline by timelineFlow.collectAsState(initial = emptyList<HistoryEntry>())

    // One player for the whole screen, released when this page leaves composition.
    val player = rememberVoicePlayer()

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: back arrow and title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back to push-to-talk",
                )
            }
            Text(
                text = "History",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onBackground,
            )
        }

        // On-device transcription opt-in.
        TranscriptionCard(modifier = Modifier.padding(horizontal = 16.dp))

        Spacer(Modifier.height(8.dp))

        if (timeline.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Nothing yet — talk or type something.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Ends the column here, so the list below is never composed for an empty timeline.
            return@Column
        }

        // Entries are grouped by calendar day under a muted header.
        val dateFormat = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys must be unique across the timeline, since LazyColumn rejects duplicate keys. A
            // day header appears whenever an entry's formatted day differs from the previous
            // entry's, so same-day entries must be adjacent in the list or the header repeats. The
            // pattern has no year, so two adjacent days with the same weekday, day and month count
            // as one day.
            itemsIndexed(timeline, key = { _, entry -> entry.id }) { index, entry ->
                val showHeader = index == 0 ||
                    dateFormat.format(Date(entry.timestampMs)) !=
                    dateFormat.format(Date(timeline[index - 1].timestampMs))

                Column(modifier = Modifier.fillMaxWidth()) {
                    if (showHeader) {
                        Text(
                            text = dateFormat.format(Date(entry.timestampMs)),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = if (index == 0) 4.dp else 14.dp, bottom = 2.dp),
                        )
                    }
                    HistoryRow(entry, vmState.peers, player)
                }
            }
        }
    }
}

/**
 * The on-device speech-to-text opt-in (see [ModelManager]): a switch, a language picker,
 * download progress and error states. Turning the switch on downloads the model when it
 * isn't ready yet; switching the language while enabled does the same for the new
 * language. [ModelManager] holds the preferences.
 */
@Composable
private fun TranscriptionCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are read from ModelManager once, on first composition. Changes made elsewhere while
    // the card is shown are not picked up.
    var enabled by remember { mutableStateOf(ModelManager.isEnabled(context)) }
    var modelReady by remember { mutableStateOf(ModelManager.isModelReady(context)) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedLang by remember { mutableStateOf(ModelManager.selectedLanguage(context)) }

    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Transcribe voice",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // The switch is disabled while downloading, and so are the language chips. This
                // keeps a second download from starting while one is running.
                Switch(
                    checked = enabled,
                    enabled = !downloading,
                    onCheckedChange = { on ->
                        error = null
                        if (!on) {
                            // Off: stop transcribing; the cached model is kept.
                            ModelManager.setEnabled(context, false)
                            // Only the preference and the switch change. modelReady is left as it
                            // was, so turning the switch back on skips the download when the model
                            // is still ready.
                            enabled = false
                        } else if (ModelManager.isModelReady(context)) {
                            ModelManager.setEnabled(context, true)
                            enabled = true
                            modelReady = true
                        } else {
                            // Show the switch as on while the download runs; transcription
                            // engages on success.
                            enabled = true
                            // The switch shows on at once; onDone turns it back off if the
                            // download fails.
                            startModelDownload(
                                scope, context,
                                onDownloading = { downloading = it },
                                onProgress = { progress = it },
                                onError = { error = it },
                                onDone = { ok ->
                                    if (ok) {
                                        // The enabled preference is saved only after a successful
                                        // download, so a failed download never leaves
                                        // transcription switched on in storage.
                                        ModelManager.setEnabled(context, true)
                                        enabled = true
                                        modelReady = true
                                    } else {
                                        enabled = false
                                    }
                                },
                            )
                        }
                    },
                )
            }
            Spacer(Modifier.height(8.dp))

            // Language picker. Picking a language whose model isn't ready downloads it
            // when transcription is on.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ModelManager.LANGUAGES.forEach { lang ->
                    FilterChip(
                        selected = lang.code == selectedLang,
                        enabled = !downloading,
                        onClick = {
                            if (lang.code != selectedLang) {
                                selectedLang = lang.code
                                ModelManager.setLanguage(context, lang.code)
                                // The readiness check takes only the context, so it runs after
                                // setLanguage to reflect the newly saved language.
                                modelReady = ModelManager.isModelReady(context)
                                // Only fetch when the model isn't ready yet and
                                // transcription is on.
                                if (enabled && !modelReady) {
                                    // Reached only when transcription is on and the new language's
                                    // model is not ready yet. Picking a language while off just
                                    // saves the choice.
                                    startModelDownload(
                                        scope, context,
                                        onDownloading = { downloading = it },
                                        onProgress = { progress = it },
                                        onError = { error = it },
                                        onDone = { ok ->
                                            if (ok) {
                                                ModelManager.setEnabled(context, true)
                                                enabled = true
                                                modelReady = true
                                            } else {
                                                ModelManager.setEnabled(context, false)
                                                enabled = false
                                            }
                                        },
                                    )
                                }
                            }
                        },
                        label = { Text(lang.label) },
                    )
                }
            }

            when {
                // The first matching branch wins. A running download hides any error, and an error
                // hides the "active" note.
                downloading -> {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Downloading voice model… $progress%",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                error != null -> {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = error!!,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                enabled && modelReady -> {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "On-device transcription active — new talk bursts are transcribed on this phone.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Runs the model download on [scope], reporting busy state, progress and a failure
 *  message, then the result via [onDone]. */
private fun startModelDownload(
    scope: CoroutineScope,
    context: Context,
    onDownloading: (Boolean) -> Unit,
    onProgress: (Int) -> Unit,
    onError: (String?) -> Unit,
    onDone: (Boolean) -> Unit,
) {
    // State is reset before the launch so the first frame shows 0% with no stale error message.
    onDownloading(true)
    onProgress(0)
    onError(null)
    // The scope comes from rememberCoroutineScope, so the job is cancelled when the card leaves
    // composition. In that case onDownloading(false) and onDone never run.
    scope.launch {
        val ok = ModelManager.download(context) { onProgress(it) }
        // Downloading is cleared before onDone runs, which re-enables the switch and chips. The
        // failure message is set before onDone, so it is visible by the time the switch flips
        // back.
        onDownloading(false)
        if (!ok) onError("Voice model download failed — check your connection and try again.")
        onDone(ok)
    }
}

/** Runs the model download on [scope], writing progress and the terminal state through
 *  the given setters. On success transcription is turned on; on failure the error is
 *  reported. */
private fun startDownload(
    scope: CoroutineScope,
    context: Context,
    setDownloading: (Boolean) -> Unit,
    setProgress: (Int) -> Unit,
    setError: (String?) -> Unit,
    setModelReady: (Boolean) -> Unit,
    setEnabled: (Boolean) -> Unit,
) {
    setDownloading(true)
    setProgress(0)
    setError(null)
    scope.launch {
        val ok = ModelManager.download(context) { setProgress(it) }
        setDownloading(false)
        // modelReady is re-read from ModelManager whatever the result. On failure, enabled is left
        // as it was.
        setModelReady(ModelManager.isModelReady(context))
        if (ok) {
            ModelManager.setEnabled(context, true)
            setEnabled(true)
            setModelReady(true)
        } else {
            setError("Voice model download failed — check your connection and try again.")
        }
    }
}

/** Composable handle on a [VoicePlayer] tied to this screen's lifetime — released on
 *  dispose. */
@Composable
private fun rememberVoicePlayer(): VoicePlayer {
    val context = LocalContext.current
    // Holds the application context rather than the Activity. remember keeps one player across
    // recompositions.
    val player = remember { VoicePlayer(context.applicationContext) }
    // Keyed on Unit, so it runs once; the player is released when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { player.stop() } }
    return player
}

/**
 * One row: the message body on the left and a muted time on the right. Voice entries
 * show a play button (when the audio can be replayed on this device), the sender and
 * duration, and the transcript or "no transcript". Chat entries show the sender with a
 * direct-message marker, then the text.
 */
@Composable
private fun HistoryRow(entry: HistoryEntry, peers: List<Peer>, player: VoicePlayer) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            when (entry.kind) {
                HistoryEntry.Kind.VOICE -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Play button — shown only when [VoicePlayer.hasRecording] has
                        // audio for this burst.
                        if (player.hasRecording(entry.burstKey)) {
                            // Compared against the player's current key, so only the clip now
                            // playing shows the stop state.
                            val playing = player.playingKey == entry.burstKey
                            Surface(
                                shape = CircleShape,
                                color = if (playing) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.primaryContainer,
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .clickable { player.toggle(entry.burstKey!!) },
                            ) {
                                Text(
                                    // While this clip plays, the button is a stop control —
                                    // tapping it ends playback (VoicePlayer.toggle).
                                    text = if (playing) "⏹" else "▶",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = if (playing) MaterialTheme.colorScheme.onPrimary
                                    else MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                )
                            }
                        }
                        // The device's own bursts are labelled "You" instead of the stored sender
                        // name.
                        val voiceLabel = if (entry.outgoing) "You"
                        else entry.senderName
                        Text(
                            text = "🎙 $voiceLabel · ${formatDuration(entry.durationMs)}",
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            color = onSurface,
                        )
                    }
                    // A whitespace-only transcript counts as missing and shows "no transcript".
                    if (entry.text.isNotBlank()) {
                        Text(
                            text = entry.text,
                            style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                            color = onSurface,
                        )
                    } else {
                        Text(
                            text = "no transcript",
                            style = MaterialTheme.typography.bodySmall,
                            color = muted,
                        )
                    }
                }
                HistoryEntry.Kind.CHAT -> {
                    val who = if (entry.outgoing) "You" else entry.senderName
                    val badge = who + dmSuffix(entry, peers)
                    Text(
                        text = "💬 $badge",
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = onSurface,
                    )
                    Text(text = entry.text, style = MaterialTheme.typography.bodyMedium, color = onSurface)
                }
            }
        }

        Spacer(Modifier.width(8.dp))
        Text(
            text = formatHistoryTime(entry.timestampMs),
            style = MaterialTheme.typography.labelSmall,
            color = muted,
        )
    }
}

/**
 * The direct-message marker for a chat line: empty for broadcast lines (no targetId),
 * " → <recipient>" for outgoing ones (the peer's display name, or "#<id>" when the peer
 * is unknown), and " → You" for incoming ones.
 */
private fun dmSuffix(entry: HistoryEntry, peers: List<Peer>): String {
    // A targetId of 0 marks a broadcast line, which gets no marker.
    if (entry.targetId == 0) return ""
    return if (entry.outgoing) {
        // An outgoing line to an unknown peer shows the raw id, for example " → #42".
        val recipient = peers.firstOrNull { it.userId == entry.targetId }?.displayName
            ?: "#${entry.targetId}"
        " → $recipient"
    } else {
        " → You"
    }
}

private fun formatDuration(durationMs: Long): String {
    // Rounds half up to whole seconds: 400 ms gives "0 s", 1499 ms gives "1 s", 1500 ms gives "2
    // s".
    val seconds = (durationMs + 500) / 1000
    return "$seconds s"
}

/**
 * A new formatter per call means no SimpleDateFormat instance is shared. The pattern is always
 * 24-hour, in the default time zone.
 */
private fun formatHistoryTime(timestampMs: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestampMs))
