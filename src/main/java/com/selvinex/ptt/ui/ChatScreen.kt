package com.selvinex.ptt.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the image off the main thread and publishes it as the produced state.
internal suspend fun ProduceStateScope<Bitmap?>.loadImage(path: String) {
    // decodeFile returns null for a missing or undecodable file, leaving the state null.
    value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path) }
}
