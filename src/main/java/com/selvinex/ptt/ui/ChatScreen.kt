/*
 * Renders a chat page and sends chat text and attachments for the current channel, reading
 * messages from the view model's history store and sending through its file service. The selected
 * peer lives in one MutableState that picks which history stream is shown, and it is handed to the
 * send helpers so each send reads the peer chosen at that moment, with 0 meaning the whole
 * channel. Transfer events are gathered into a map keyed by fileId, so each bubble shows the
 * latest state of its own file. Activity-result launchers hand picked items to importAndSend or
 * sendAttachment, and setting viewerPath lays a full-screen image over the page. decodeScaled
 * picks a power-of-two sample size for large images.
 */
package com.selvinex.ptt.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.api.TransferEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Decodes the image off the main thread and publishes it as the produced state.
internal suspend fun ProduceStateScope<Bitmap?>.loadImage(path: String) {
    // The decode runs on the IO dispatcher; decodeFile returns null for a file it cannot read or
    // decode, so the produced state stays null and nothing is drawn.
    value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path) }
}

/** FileProvider authority declared in the manifest for attachments and camera files. */
private const val FILE_AUTHORITY = "com.selvinex.ptt.files"

/**
 * The Chat page: channel broadcast ("Everyone") or a direct thread with one peer, with
 * attachments (photo, video, document, camera photo, location, contact) and a full-screen
 * image viewer.
 */
@Composable
fun ChatScreen(viewModel: PttViewModel, onBack: () -> Unit) {
    // Any change to the view model state recomposes the screen, which also refreshes the peer
    // chips from vmState.peers.
    val vmState by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // null = the whole channel; otherwise the peer of the direct thread.
    val selectedPeerId = remember { mutableStateOf<Int?>(null) }
    val viewerPath = remember { mutableStateOf<String?>(null) }
    val transfers = remember { mutableStateMapOf<String, TransferEvent>() }
    var draft by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }

    // System Back closes the image viewer first, then leaves the chat.
    BackHandler(enabled = true) {
        if (viewerPath.value != null) viewerPath.value = null else onBack()
    }

    // Falls back to the identity in CohortPrefs when the view model has none yet; if neither has
    // one, the channel and self ids both become 0.
    val identity = vmState.identity ?: CohortPrefs.identity(context)
    val channelId = identity?.channelId ?: 0
    val selfId = identity?.userId ?: 0
    // Reading the state here makes peerId a key of the remember below, so picking a chip swaps the
    // message stream.
    val peerId = selectedPeerId.value
    val hist = viewModel.historyOrNull
    // The flow is rebuilt only when the store, channel, self id or peer changes, so recompositions
    // keep collecting the same flow.
    val messagesFlow = remember(hist, channelId, selfId, peerId) {
        when {
            // With no history store the page shows an empty list.
            hist == null -> flowOf(emptyList())
            // The channel view keeps only CHAT rows of the timeline; a direct thread comes from
            // observeDm for this user and the chosen peer.
            peerId == null -> hist.observeTimeline(channelId)
                .map { rows -> rows.filter { it.kind == HistoryEntry.Kind.CHAT } }
            else -> hist.observeDm(channelId, selfId, peerId)
        }
    }
    val newestFirst by messagesFlow.collectAsState(initial = emptyList<HistoryEntry>())
    // The store returns rows newest first; the chat shows the oldest at the top.
    val messages = remember(newestFirst) { newestFirst.reversed() }
    val listState = rememberLazyListState()
    // Every new list jumps to its last index, the newest message; an empty list is skipped because
    // its lastIndex would be -1.
    LaunchedEffect(messages) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    // Transfer progress by fileId; events emitted before this screen opened are not seen.
    val files = viewModel.filesOrNull
    // When files is null the safe call skips the collect. Each event replaces the earlier one for
    // the same fileId, so only the latest state per file is kept.
    LaunchedEffect(files) {
        files?.events?.collect { transfers[it.fileId] = it }
    }

    // A null uri means the picker was cancelled, so nothing is imported or sent.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importAndSend(scope, viewModel, context, selectedPeerId) { MediaUtils.importImage(context, uri) }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importAndSend(scope, viewModel, context, selectedPeerId) { MediaUtils.importVideo(context, uri) }
    }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importAndSend(scope, viewModel, context, selectedPeerId) { MediaUtils.importDocument(context, uri) }
    }
    // Saved so the capture target survives the activity being recreated behind the camera.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture reports only whether it saved, so the target comes from cameraUri, which the
    // Camera menu item sets before it launches the camera.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        if (saved && uri != null) importAndSend(scope, viewModel, context, selectedPeerId) { MediaUtils.importImage(context, uri) }
    }
    // A phone entry: the pick grants read access to its row, which holds the name and the number.
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // The contact is sent only on RESULT_OK with a uri, in a coroutine of the screen's scope.
        if (result.resultCode == Activity.RESULT_OK && uri != null) scope.launch { sendContact(context, uri, viewModel, selectedPeerId) }
    }
    // The permission is asked for when missing; the answer (or a grant held already) sends the fix.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The callback does not look at the granted flag; lastKnownLocation checks the permission
        // itself, so a refusal ends in the "No location available" toast.
        val location = lastKnownLocation(context)
        if (location == null) {
            toast(context, "No location available")
        } else {
            // A location carries no file, so the path passed on is null.
            val meta = MediaUtils.locationMeta(location.latitude, location.longitude)
            sendAttachment(viewModel, context, selectedPeerId, meta, null)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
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
                    text = "Chat",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }

            // Peer picker: the whole channel or one peer.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = peerId == null,
                    onClick = { selectedPeerId.value = null },
                    label = { Text("Everyone") },
                )
                vmState.peers.forEach { peer ->
                    FilterChip(
                        selected = peerId == peer.userId,
                        onClick = { selectedPeerId.value = peer.userId },
                        label = { Text(peer.displayName) },
                    )
                }
            }

            // weight(1f) gives the message area all the height the header, chips and composer
            // leave free; the area gets the list, the transfers map and viewerPath so bubbles can
            // show progress and open the viewer.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                ChatScreenBoxContent(messages, listState, viewModel, context, selectedPeerId, transfers, viewerPath)
            }

            // Composer: attach menu, text field and Send.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(imageVector = Icons.Filled.AttachFile, contentDescription = "Attach")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("Photo") }, onClick = {
                            menuOpen = false
                            photoPicker.launch("image/*")
                        })
                        DropdownMenuItem(text = { Text("Video") }, onClick = {
                            menuOpen = false
                            videoPicker.launch("video/*")
                        })
                        DropdownMenuItem(text = { Text("Document") }, onClick = {
                            menuOpen = false
                            documentPicker.launch("*/*")
                        })
                        // The FileProvider uri for a fresh camera file is stored in cameraUri
                        // before launch, so the result callback knows which file to import.
                        DropdownMenuItem(text = { Text("Camera") }, onClick = {
                            menuOpen = false
                            val uri = FileProvider.getUriForFile(context, FILE_AUTHORITY, MediaUtils.newCameraFile(context))
                            cameraUri = uri
                            camera.launch(uri)
                        })
                        // The permission request always runs, even when the permission is held
                        // already; its callback then reads the last fix.
                        DropdownMenuItem(text = { Text("Location") }, onClick = {
                            menuOpen = false
                            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        })
                        DropdownMenuItem(text = { Text("Contact") }, onClick = {
                            menuOpen = false
                            contactPicker.launch(Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE))
                        })
                    }
                }
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = { Text("Message") },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // A blank draft is checked after trimming, so "  hi " is sent as "hi".
                Button(onClick = {
                    // A blank draft sends nothing.
                    val text = draft.trim()
                    if (text.isNotEmpty()) {
                        // 0 stands for the whole channel, the same value sendAttachment uses and
                        // ChatBubble reads as "not direct"; the draft is cleared only after
                        // sendChat is called.
                        viewModel.sendChat(text, selectedPeerId.value ?: 0)
                        draft = ""
                    }
                }) {
                    Text("Send")
                }
            }
        }

        // Drawn after the Column inside the same Box, so the viewer covers the whole page until
        // viewerPath is cleared.
        viewerPath.value?.let { path ->
            ImageViewer(path, onClose = { viewerPath.value = null })
        }
    }
}

/** Full-screen image; a tap closes it. */
@Composable
private fun ImageViewer(path: String, onClose: () -> Unit) {
    // Keyed on path; until imageViewerBitmap returns, the bitmap is null and only the black
    // backdrop shows, which a tap still closes.
    val bitmap by produceState<Bitmap?>(null, path) { value = imageViewerBitmap(path) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * One message: own messages on the right, peers' on the left, with the sender, a
 * direct-message marker, the text, any attachment and the time.
 */
@Composable
internal fun ChatBubble(
    entry: HistoryEntry,
    maxWidth: Dp,
    onRetry: (HistoryEntry) -> Unit,
    onOpenAttachment: (String) -> Unit,
    onOpenImage: (String) -> Unit,
    transfers: Map<String, TransferEvent>,
    viewModel: PttViewModel,
) {
    // The bubble colour and its text colour both follow entry.outgoing, so the text stays readable
    // on either background.
    val color = if (entry.outgoing) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.surfaceVariant
    val ink = if (entry.outgoing) MaterialTheme.colorScheme.onPrimaryContainer
    else MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (entry.outgoing) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = color,
            modifier = Modifier.widthIn(max = maxWidth),
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // A nonzero targetId marks a direct message, so a peer named "Ana" shows as "Ana ·
                // direct".
                val who = if (entry.outgoing) "You" else entry.senderName
                Text(
                    text = if (entry.targetId != 0) "$who · direct" else who,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = ink,
                )
                if (entry.text.isNotBlank()) {
                    Text(text = entry.text, style = MaterialTheme.typography.bodyMedium, color = ink)
                }
                entry.attachment?.let { meta ->
                    Spacer(Modifier.height(4.dp))
                    AttachmentBody(entry, meta, transfers[meta.fileId], viewModel, ink, onRetry, onOpenAttachment, onOpenImage)
                }
                // The time is formatted as hours and minutes in the device's default locale and
                // time zone, from entry.timestampMs.
                Text(
                    text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(entry.timestampMs)),
                    style = MaterialTheme.typography.labelSmall,
                    color = ink,
                    modifier = Modifier.align(Alignment.End),
                )
            }
        }
    }
}

/**
 * Location and contact as text; files as an inline image or thumbnail, name, size and
 * transfer state. A tap opens a file held here, else downloads it.
 */
@Composable
private fun AttachmentBody(
    entry: HistoryEntry,
    meta: AttachmentMeta,
    transfer: TransferEvent?,
    viewModel: PttViewModel,
    ink: Color,
    onRetry: (HistoryEntry) -> Unit,
    onOpenAttachment: (String) -> Unit,
    onOpenImage: (String) -> Unit,
) {
    // Location and contact return early and show as text; every other kind falls through to the
    // file layout below.
    when (meta.kind) {
        AttachmentMeta.KIND_LOCATION -> {
            Text(
                text = "📍 %.5f, %.5f".format(Locale.US, meta.lat ?: 0.0, meta.lon ?: 0.0),
                style = MaterialTheme.typography.bodyMedium,
                color = ink,
            )
            return
        }
        AttachmentMeta.KIND_CONTACT -> {
            Text(
                text = "👤 ${meta.contactName ?: meta.name} · ${meta.contactPhone.orEmpty()}",
                style = MaterialTheme.typography.bodyMedium,
                color = ink,
            )
            return
        }
    }

    // A transfer's local path wins over the stored one. A path only counts if a file exists there,
    // so a deleted file turns the bubble back into "Tap to download". The check runs again only
    // when the candidate path changes.
    val candidate = transfer?.localPath ?: entry.attachmentPath
    val path = remember(candidate) { candidate?.takeIf { File(it).isFile } }
    // Only uploading or downloading count as busy; a failed or finished transfer allows a new tap.
    val busy = transfer != null &&
        (transfer.state == TransferEvent.State.UPLOADING || transfer.state == TransferEvent.State.DOWNLOADING)
    val onTap: () -> Unit = {
        when {
            // With no local file, a tap asks for a download built from the entry's fields, unless
            // a transfer is busy or there is no file service. With a file, images open in the
            // in-app viewer and other kinds go to onOpenAttachment.
            path == null -> if (!busy) viewModel.filesOrNull?.requestDownload(
                ChatMessage(
                    entry.channelId, entry.senderId, entry.senderName, entry.targetId, entry.text,
                    entry.timestampMs, entry.outgoing, meta, entry.attachmentPath,
                )
            )
            meta.kind == AttachmentMeta.KIND_IMAGE -> onOpenImage(path)
            else -> onOpenAttachment(path)
        }
    }

    Column(modifier = Modifier.clickable(onClick = onTap)) {
        // The thumbnail is decoded once per thumbB64. Bad base64 is caught by runCatching, and
        // bytes that do not decode give null from decodeByteArray, so there is no preview.
        val thumb = remember(meta.thumbB64) {
            meta.thumbB64?.let { b64 ->
                runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        }
        // A held image shows at full size, loaded asynchronously; until it arrives, or for other
        // kinds, the embedded thumbnail is used.
        val image = if (meta.kind == AttachmentMeta.KIND_IMAGE && path != null) {
            produceState<Bitmap?>(null, path) { value = imageAttachmentFull(path) }.value
        } else {
            thumb
        }
        image?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = meta.name,
                modifier = Modifier
                    .heightIn(max = 240.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(4.dp))
        }
        // A size of zero or less is left out of the label.
        val size = if (meta.sizeBytes > 0) " · ${MediaUtils.humanSize(meta.sizeBytes)}" else ""
        Text(
            text = "📎 ${meta.name.ifBlank { meta.kind }}$size",
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            color = ink,
        )
        // The cases are checked in order: a busy transfer shows progress, a failed one shows its
        // error, and a file not held shows the download hint. A held file with no busy or failed
        // transfer shows nothing more.
        when {
            transfer != null && busy -> {
                LinearProgressIndicator(
                    progress = { transfer.progress / 100f },
                    modifier = Modifier
                        .width(160.dp)
                        .padding(vertical = 4.dp),
                )
                val verb = if (transfer.state == TransferEvent.State.UPLOADING) "Sending" else "Downloading"
                Text(text = "$verb… ${transfer.progress}%", style = MaterialTheme.typography.labelSmall, color = ink)
            }
            transfer != null && transfer.state == TransferEvent.State.FAILED -> {
                Text(
                    text = transfer.error ?: "Transfer failed",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                )
                // Retry appears only on outgoing messages; the failure text shows on both sides.
                if (entry.outgoing) {
                    TextButton(onClick = { onRetry(entry) }) { Text("Retry") }
                }
            }
            path == null -> Text(text = "Tap to download", style = MaterialTheme.typography.labelSmall, color = ink)
        }
    }
}

/** Runs [importFile] off the main thread, then sends the result; a failed import only toasts. */
private fun importAndSend(
    scope: CoroutineScope,
    viewModel: PttViewModel,
    context: Context,
    selectedPeerId: MutableState<Int?>,
    importFile: () -> Pair<File, AttachmentMeta>?,
) {
    scope.launch {
        // A null result means the import failed, and the user only gets a toast. Otherwise the
        // Pair's file path and metadata are sent to whoever is selected when the import finishes.
        val result = importAndSendResult(importFile)
        if (result == null) {
            toast(context, "Couldn't attach that file")
            return@launch
        }
        sendAttachment(viewModel, context, selectedPeerId, result.second, result.first.absolutePath)
    }
}

/** Last known fix from GPS, else the network provider; null without permission or fix. */
private fun lastKnownLocation(context: Context): Location? {
    // Either fine or coarse location permission is enough.
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    // If the system service is missing or of another type, the result is null.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // A provider the device lacks throws; it counts as no fix.
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
}

/** Opens [path] in another app through the FileProvider. */
internal fun openAttachment(context: Context, path: String) {
    // The file must lie under the paths set up for FILE_AUTHORITY for a uri to be issued.
    val uri = FileProvider.getUriForFile(context, FILE_AUTHORITY, File(path))
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, context.contentResolver.getType(uri) ?: "*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // When no installed app handles the type, the user sees a toast instead of the app
        // crashing.
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        toast(context, "No app can open this file")
    }
}

internal fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Sends [meta] (and the file at [path], if any) to the selected peer, or the channel. */
internal fun sendAttachment(
    viewModel: PttViewModel,
    context: Context,
    selectedPeerId: MutableState<Int?>,
    meta: AttachmentMeta,
    path: String?,
) {
    // Without a file service the attachment is dropped after a "Not connected" toast. Otherwise it
    // goes to the selected peer, or to 0 for the channel, with empty text.
    val files = viewModel.filesOrNull
    if (files == null) {
        toast(context, "Not connected")
        return
    }
    files.sendAttachment(selectedPeerId.value ?: 0, meta, text = "", sourcePath = path)
}

/** Display name and number of a picked phone entry; null when it can't be read. */
internal fun readContactMeta(context: Context, uri: Uri): AttachmentMeta? = try {
    // The projection order fixes the column indexes: 0 is the name and 1 the number. use closes
    // the cursor. An empty cursor or a null name gives null, and a null number becomes an empty
    // string.
    context.contentResolver.query(
        uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null,
    )?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { MediaUtils.contactMeta(it, c.getString(1).orEmpty()) } else null }
} catch (_: Exception) {
    // Any failure of the query, such as a lost read grant, yields null.
    null
}

/** Decodes [path] with a power-of-two sample size so its long edge stays near [maxEdge]. */
internal fun decodeScaled(path: String, maxEdge: Int): Bitmap? = try {
    // The first pass reads only the dimensions and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // Non-positive dimensions mean the file could not be decoded as an image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        null
    } else {
        var sample = 1
        var edge = max(bounds.outWidth, bounds.outHeight)
        // The size is halved while half the edge still reaches maxEdge. For a 4000×3000 image and
        // maxEdge 1080, 2000 ≥ 1080 gives sample 2, then 1000 < 1080 stops, so the long edge is
        // about 2000. Any edge below 2160 keeps sample 1.
        while (edge / 2 >= maxEdge) {
            sample *= 2
            edge /= 2
        }
        // The second pass uses fresh options, so inJustDecodeBounds is false and pixels are
        // decoded at the chosen sample.
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
} catch (_: Exception) {
    // Any exception during either pass yields null, the same as an undecodable file.
    null
}
