package com.selvinex.ptt.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvinex.ptt.core.api.PttMode

/**
 * Pill showing the current link mode and how many peers are nearby. With no link the chip
 * is outlined and transparent instead of tinted with the mode's accent.
 */
@Composable
private fun ModeChip(mode: PttMode, peerCount: Int) {
    val accent = PttColors.forMode(mode)
    // The when has no else branch, so a new PttMode constant fails to compile here until it gets a
    // label. CLOUD is shown as "GLOBAL".
    val label = when (mode) {
        PttMode.CLOUD -> "GLOBAL"
        PttMode.DIRECT -> "DIRECT"
        PttMode.MESH -> "MESH"
        PttMode.BRIDGED -> "BRIDGED"
        PttMode.NO_LINK -> "NO LINK"
    }
    val noLink = mode == PttMode.NO_LINK
    // RoundedCornerShape(50) is 50 percent of the height, which gives fully rounded ends.
    Surface(
        shape = RoundedCornerShape(50),
        color = if (noLink) Color.Transparent else accent.copy(alpha = 0.12f),
        border = if (noLink) BorderStroke(1.dp, MaterialTheme.colorScheme.outline) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot keeps the accent even with no link, so it is the only tinted element in that
            // state.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(accent)
            )
            Spacer(Modifier.width(8.dp))
            // peerCount is printed as given, including zero: "MESH · 0 nearby".
            Text(
                text = "$label \u00b7 $peerCount nearby",
                color = if (noLink) MaterialTheme.colorScheme.onSurfaceVariant else accent,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
