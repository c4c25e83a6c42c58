/*
 * Maps each PttMode to an accent color, picking the light or dark variant from the system
 * dark-theme setting; pending() picks its own accent the same way. Both functions are composable
 * because isSystemInDarkTheme reads composition state, so they can only be called from composable
 * code.
 */
package com.selvinex.ptt.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvinex.ptt.core.api.PttMode

/** The mode palette. */
object PttColors {
    // Light
    val CloudLight = Color(0xFF0E7C4A)
    val MeshLight = Color(0xFF1E5FAE)
    val BridgedLight = Color(0xFF6B3FA0)
    val NoLinkLight = Color(0xFF6E776F)
    val PendingLight = Color(0xFFB4770A)

    // Dark
    val CloudDark = Color(0xFF45B383)
    val MeshDark = Color(0xFF6FA7E8)
    val BridgedDark = Color(0xFFB08BE0)
    val NoLinkDark = Color(0xFF8F998F)
    val PendingDark = Color(0xFFE0A83F)

    @Composable
    fun forMode(mode: PttMode): Color {
        val dark = isSystemInDarkTheme()
        return when (mode) {
            PttMode.CLOUD -> if (dark) CloudDark else CloudLight
            // DIRECT has no palette entry of its own and shares the mesh colors.
            PttMode.DIRECT,
            PttMode.MESH -> if (dark) MeshDark else MeshLight
            PttMode.BRIDGED -> if (dark) BridgedDark else BridgedLight
            PttMode.NO_LINK -> if (dark) NoLinkDark else NoLinkLight
        }
    }

    @Composable
    fun pending(): Color = if (isSystemInDarkTheme()) PendingDark else PendingLight
}
