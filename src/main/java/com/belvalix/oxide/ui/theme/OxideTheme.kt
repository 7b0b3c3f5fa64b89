/*
 * Wraps content in MaterialTheme with one of two fixed colour schemes, chosen by the darkTheme
 * flag.
 */
package com.belvalix.oxide.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are set, and every other role keeps its lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFB7410E),
    onPrimary = Color.White,
    secondary = Color(0xFF00796B),
    onSecondary = Color.White,
    background = Color(0xFFFFF8F5),
    onBackground = Color(0xFF231917),
    surface = Color(0xFFFFF8F5),
    onSurface = Color(0xFF231917),
)

/**
 * Sets the same roles as LightColors, on top of the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB59A),
    onPrimary = Color(0xFF5A1A00),
    secondary = Color(0xFF80CBC4),
    onSecondary = Color(0xFF00332E),
    background = Color(0xFF1A110F),
    onBackground = Color(0xFFF1DFDA),
    surface = Color(0xFF1A110F),
    onSurface = Color(0xFFF1DFDA),
)

@Composable
fun OxideTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The choice follows only the darkTheme parameter, never the system's dark mode.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
