/*
 * Boots MainActivity under Robolectric with native graphics on a fixed phone-sized screen, inside
 * a cloud host from Host.cloud and with an AppHost that grants permissions. For three seconds of
 * wall time it repeats three steps: pump the host, drain the main looper and sleep briefly, so
 * work handed over from other threads reaches the UI. It then copies the window's pixels into a
 * bitmap, writes them as a PNG and prints every Compose text found under the decor view. The
 * AppHost is closed inside the use block, before the cloud host is closed.
 */
package com.selvinex.ptt

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would (README: the start command; not part of the test run): the cloud stand-in
 * runs, MainActivity launches, the phone says yes to the permissions asked and hosts PttService; when the
 * screen settles it is written to target/screen.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test fun start() {
        Host.cloud().use {
            val host = AppHost(grant = true)
            // setup() drives the activity through create, start and resume, so the decor view has
            // a measured width and height by the time the bitmap is sized from it.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val end = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < end) {
                host.pump(activity)
                // Robolectric's main looper does not run posted messages on its own, so without
                // this idle the UI updates triggered by pump would never be applied.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            // The copy reports back through a handler on the main looper, so the idle below must
            // run before the bitmap holds the screen; the empty listener ignores the result code.
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The path is relative to the test process's working directory, so the absolute path
            // is printed to show where the file landed.
            println("Screen: ${png.absolutePath}")
            // texts descends through ViewGroups until it meets a Compose root, then lists each
            // unmerged node's Text entries followed by its EditableText, so every node shows its
            // own strings.
            texts(window.decorView).forEach { println("  $it") }
            host.close()
        }
    }

    /** The texts of every Compose node on screen, in semantics order. */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.EditableText)?.text.let(::listOfNotNull) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
