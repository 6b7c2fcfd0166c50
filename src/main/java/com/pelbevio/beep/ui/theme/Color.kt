/*
 * Defines shared Compose color constants; the theme file feeds some of them into its light and
 * dark Material color schemes.
 */
package com.pelbevio.beep.ui.theme

import androidx.compose.ui.graphics.Color

// Teal palette with neutral surfaces.
val TealPrimary = Color(0xFF0D9488)
val TealOnPrimary = Color(0xFFFFFFFF)
val TealContainer = Color(0xFFCCFBF1)
val TealDark = Color(0xFF0F766E)

val SurfaceBg = Color(0xFFF0FDFA)
val Danger = Color(0xFFDC2626)
val Warn = Color(0xFFF59E0B)
