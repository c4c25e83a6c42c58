/*
 * Fills the screen with a centered notice naming the required version and this build's own
 * version. Its one button hands the manifest's download URL to whatever app handles ACTION_VIEW
 * for it.
 */
package com.selvinex.ptt.update

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Replaces the whole UI when this build is too old; the button opens the new APK's [UpdateInfo.url]. */
@Composable
fun UpdateScreen(info: UpdateInfo) {
    // Read during composition, so the click handler has a context to start the activity from.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Update required",
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(Modifier.height(8.dp))
        // The first version is the manifest's versionName, and the second is this build's
        // VERSION_NAME, 0.8.1.
        Text(
            text = "Cohort ${info.versionName} is required to keep talking. This is v${UpdateManager.VERSION_NAME}.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // The URL string is parsed as given. The download itself happens in the app that handles
        // the view intent.
        Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) }) {
            Text("Download ${info.versionName}")
        }
    }
}
