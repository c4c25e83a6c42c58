package com.selvinex.ptt.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * QR codes and share links for joining channels. The payload is an https
 * join URL (`https://<host>/join?c=<channel>`); the app's custom scheme
 * `cohort://join?c=<channel>` is accepted as well when parsing.
 *
 * Scanning uses Google's ML Kit Code Scanner, whose module is installed
 * through Play services before the scan starts.
 */
object ChannelQr {

    /** Host of the web join link. */
    private const val LINK_HOST = "invite.example"

    /** App deep link: cohort://join?c=<channel>. */
    private const val SCHEME = "cohort"
    private const val HOST = "join"
    /**
     * HOST is also the path segment of the web link, so both forms use "join".
     */
    private const val PARAM_CHANNEL = "c"

    /** The QR payload for a channel — the join URL. */
    fun payload(channelName: String): String = joinLink(channelName)

    /** The shareable join URL for a channel. */
    fun joinLink(channelName: String): String =
        "https://$LINK_HOST/$HOST?$PARAM_CHANNEL=${Uri.encode(channelName.trim())}"

    /** Invite text for a channel: the channel name and its join URL. */
    fun shareText(channelName: String): String =
        "Join my Cohort PTT channel \"${channelName.trim()}\": ${joinLink(channelName)}"

    /**
     * Extract the channel name from a scanned/opened value, or null if it is
     * not a Cohort invite (e.g. a random QR). Accepts both the custom scheme
     * and the https join URL.
     */
    fun parse(text: String?): String? {
        if (text.isNullOrBlank()) return null
        // Any exception thrown while parsing a malformed value yields null rather than an error.
        return try {
            val u = Uri.parse(text)
            val isApp = u.scheme == SCHEME && u.host == HOST
            // Scheme, host and path must match exactly; "/join/" fails because only leading
            // slashes are trimmed.
            val isWeb = u.scheme == "https"
                    && u.host == LINK_HOST
                    && u.path?.trimStart('/') == HOST
            if (!isApp && !isWeb) return null
            // getQueryParameter decodes what joinLink encoded, e.g. "Ops Team" → "Ops%20Team" →
            // "Ops Team". The value is trimmed to match the trimming done when sharing.
            u.getQueryParameter(PARAM_CHANNEL)?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * Open the Android share sheet with the channel's invite text. The
     * chooser is started as a new task, so a non-Activity context works.
     */
    fun share(context: Context, channelName: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText(channelName))
        }
        context.startActivity(
            Intent.createChooser(send, "Share channel invite")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Render a QR bitmap with a one-module margin. `size` px square;
     * defaults to 768.
     */
    fun bitmap(text: String, size: Int = 768): Bitmap {
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        // These literals exceed Int range and so are Longs; toInt() keeps the ARGB bits as a
        // negative Int.
        val black = 0xFF1B211D.toInt()
        val white = 0xFFFFFFFF.toInt()
        // One Int per pixel, row-major; at 768 that is 589,824 entries, about 2.3 MB.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                // BitMatrix.get takes the column first, then the row.
                pixels[row + x] = if (matrix.get(x, y)) black else white
            }
        }
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }

    /**
     * Launch the system barcode scanner. Installs the scanner module first,
     * then scans one QR. [onResult] receives the parsed channel name, or
     * an error/unrecognized message; both are null when the scan is cancelled.
     */
    fun scan(context: Context, onResult: (channel: String?, error: String?) -> Unit) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        val scanner = GmsBarcodeScanning.getClient(context, options)
        // Because this is a complete listener, the scan starts even if the install fails; that
        // failure then reaches onResult through startScan's failure listener.
        ModuleInstall.getClient(context)
            .installModules(
                ModuleInstallRequest.newBuilder()
                    .addApi(scanner)
                    .build()
            )
            .addOnCompleteListener {
                scanner.startScan()
                    .addOnSuccessListener { barcode ->
                        val channel = parse(barcode.rawValue)
                        // A null rawValue also parses to null and gets the "not an invite"
                        // message.
                        if (channel != null) onResult(channel, null)
                        else onResult(null, "That QR code is not a Cohort channel invite.")
                    }
                    .addOnCanceledListener { onResult(null, null) }
                    .addOnFailureListener { e ->
                        onResult(null, "Scanner unavailable: ${e.message ?: "unknown error"}")
                    }
            }
    }
}

/** Shows a channel's invite link as a QR code, with buttons to share the link or close the dialog. */
@Composable
fun ChannelQrDialog(channelName: String, onDismiss: () -> Unit) {
    // The QR bitmap is only re-rendered when the channel name changes.
    val qr = remember(channelName) { ChannelQr.bitmap(ChannelQr.payload(channelName)) }
    Dialog(onDismissRequest = onDismiss) {
        // White in every theme, so the fixed dark text colors stay readable.
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Uppercasing is for display only; the QR payload and shared link use channelName
                // as given.
                Text(
                    channelName.uppercase(),
                    color = Color(0xFF1B211D),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                )
                // With fillMaxWidth then aspectRatio(1f), the box is a square as wide as the
                // dialog. The vertical padding comes after, so it eats into that square, and Fit
                // shrinks the code to the remaining height: a 280dp box leaves 248dp, so the code
                // is drawn 248dp square.
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "Channel invite QR code",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .padding(vertical = 16.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    "Scan with any camera app, or share the link \u2014 it opens the channel directly, and phones without the app get the download page.",
                    color = Color(0xFF5A625D),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
                // Read here because the onClick lambda below is not composable and cannot read
                // composition locals.
                val context = LocalContext.current
                Row {
                    TextButton(onClick = { ChannelQr.share(context, channelName) }) {
                        Text("Share link")
                    }
                    TextButton(onClick = onDismiss) {
                        Text("Close")
                    }
                }
            }
        }
    }
}
