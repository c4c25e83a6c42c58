package com.selvinex.ptt.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The full-screen image viewer decodes the image, scaled to 1600, off the main thread. */
internal suspend fun imageViewerBitmap(path: String): Bitmap? = withContext(Dispatchers.IO) {
    // Larger bound than the inline 640 for full-screen detail; result may be null.
    decodeScaled(path, 1600)
}
