/*
 * Builds a light and a dark Material 3 color scheme from the palette constants and wraps the given
 * content in MaterialTheme. BeepTheme picks the scheme from the darkTheme flag, which defaults to
 * the system dark-mode setting.
 */
package com.pelbevio.beep.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = TealPrimary,
    onPrimary = TealOnPrimary,
    primaryContainer = TealContainer,
    secondary = TealDark,
    background = SurfaceBg,
    surface = Color.White,
)

/**
 * The dark scheme sets only primary, onPrimary and secondary, so every other role keeps
 * darkColorScheme's defaults and does not use SurfaceBg.
 */
private val DarkColors = darkColorScheme(
    primary = TealPrimary,
    onPrimary = TealOnPrimary,
    secondary = TealContainer,
)

@Composable
fun BeepTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content,
    )
}
