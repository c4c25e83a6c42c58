/*
 * Reads a contact's metadata from a content Uri on the IO dispatcher, then passes it to
 * sendAttachment for the selected peer.
 */
package com.selvinex.ptt.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendContact(
    context: Context,
    uri: Uri,
    viewModel: PttViewModel,
    selectedPeerId: MutableState<Int?>,
) {
    // Resolve the contact off the main thread.
    val meta = withContext(Dispatchers.IO) { readContactMeta(context, uri) }
    // An unreadable contact shows a toast and sends nothing.
    if (meta == null) {
        toast(context, "Couldn't read that contact")
        return
    }
    sendAttachment(viewModel, context, selectedPeerId, meta, null)
}
