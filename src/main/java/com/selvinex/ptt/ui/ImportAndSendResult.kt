package com.selvinex.ptt.ui

import com.selvinex.ptt.core.api.AttachmentMeta
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the import off the main thread and returns the imported file with its metadata. */
internal suspend fun importAndSendResult(
    importFile: () -> Pair<File, AttachmentMeta>?,
): Pair<File, AttachmentMeta>? = withContext(Dispatchers.IO) { importFile() }
