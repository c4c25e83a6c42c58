/*
 * Renders the chat area: a centered placeholder when there are no history entries, otherwise a
 * lazily scrolled list of chat bubbles whose width is capped against the container. Each bubble's
 * retry action goes to the view model by entry id, file attachments open through openAttachment,
 * and tapping an image stores its path in viewerPath for the caller to show.
 */
package com.selvinex.ptt.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.api.TransferEvent

/**
 * Must be called inside BoxWithConstraints, whose measured maxWidth sets the bubble cap; for
 * example, a 400.dp box gives 400 × 0.78 = 312.dp per bubble.
 */
@Composable
internal fun BoxWithConstraintsScope.ChatScreenBoxContent(
    messages: List<HistoryEntry>,
    listState: LazyListState,
    viewModel: PttViewModel,
    context: Context,
    selectedPeerId: MutableState<Int?>,
    transfers: SnapshotStateMap<String, TransferEvent>,
    viewerPath: MutableState<String?>,
) {
    // Bubbles take at most 78% of the available width.
    val bubbleMaxWidth = maxWidth * 0.78f
    // With an empty list only the placeholder is composed, so listState is not attached to any
    // list until the first entry arrives.
    if (messages.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "No messages yet \u2014 say hi.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    } else {
        // The scroll position lives in the caller's listState, so it outlives this composable and
        // the caller can read or drive scrolling.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Keying by entry.id ties each bubble's state to its message rather than its position
            // when entries are inserted or removed; ids must be unique, because LazyColumn throws
            // on duplicate keys.
            itemsIndexed(messages, key = { _, entry -> entry.id }) { _, entry ->
                    ChatBubble(
                        entry,
                        bubbleMaxWidth,
                        onRetry = { viewModel.retryMessage(it.id) },
                        onOpenAttachment = { path -> openAttachment(context, path) },
                        onOpenImage = { path -> viewerPath.value = path },
                        transfers = transfers,
                        viewModel = viewModel,
                    )
            }
        }
    }
}
