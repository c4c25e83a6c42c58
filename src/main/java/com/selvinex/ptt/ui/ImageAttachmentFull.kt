package com.selvinex.ptt.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the attachment image, scaled to 640, off the main thread. */
internal suspend fun imageAttachmentFull(path: String): Bitmap? = withContext(Dispatchers.IO) {
    // Bound of 640 stays below the full-screen viewer's 1600; result may be null.
    decodeScaled(path, 640)
}
