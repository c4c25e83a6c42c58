package com.selvinex.ptt.ui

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
