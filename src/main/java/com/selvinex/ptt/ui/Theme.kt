/*
 * Defines the app's Material 3 light and dark color schemes and wraps content in a MaterialTheme
 * that switches between them by the system dark-theme setting. Roles not set in either scheme keep
 * the defaults of lightColorScheme or darkColorScheme. Each primary color has the same value as
 * the cloud accent of that theme in PttColors, but the literal is written out in both files, so
 * changing one does not change the other.
 */
package com.selvinex.ptt.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Quiet light/dark palette. Mode accents live in [PttColors].
private val LightPrimary = Color(0xFF0E7C4A)
private val LightBackground = Color(0xFFF8F9F7)
private val LightSurface = Color(0xFFFFFFFF)
private val LightInk = Color(0xFF1B211D)
/**
 * Used for both outline and outlineVariant in LightColors, so the two roles cannot differ in the
 * light theme.
 */
private val LightOutline = Color(0xFFDCE2DD)

private val DarkPrimary = Color(0xFF45B383)
private val DarkBackground = Color(0xFF121613)
private val DarkSurface = Color(0xFF1A201B)
private val DarkInk = Color(0xFFE7ECE8)
private val DarkOutline = Color(0xFF2A322C)

private val LightColors: ColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9EEE2),
    onPrimaryContainer = Color(0xFF06301D),
    secondary = Color(0xFF47564C),
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = LightInk,
    surface = LightSurface,
    onSurface = LightInk,
    surfaceVariant = Color(0xFFEDF1EC),
    onSurfaceVariant = Color(0xFF5A635C),
    outline = LightOutline,
    outlineVariant = LightOutline,
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = DarkPrimary,
    onPrimary = Color(0xFF06301D),
    primaryContainer = Color(0xFF0B4A2E),
    onPrimaryContainer = Color(0xFFBFE8D2),
    secondary = Color(0xFFAEBCB1),
    onSecondary = Color(0xFF1B211D),
    background = DarkBackground,
    onBackground = DarkInk,
    surface = DarkSurface,
    onSurface = DarkInk,
    surfaceVariant = Color(0xFF232A24),
    onSurfaceVariant = Color(0xFF9AA69C),
    outline = DarkOutline,
    outlineVariant = DarkOutline,
)

@Composable
fun CohortTheme(content: @Composable () -> Unit) {
    // Content reads these colors through MaterialTheme.colorScheme, since the values above are
    // private to this file.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
