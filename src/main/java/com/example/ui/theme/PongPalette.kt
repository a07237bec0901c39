/*
 * The game's own colour roles beside the Material scheme, one set per theme (see Theme.kt). The
 * court and HUD composables read it through LocalPongColors.
 */
package com.example.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class PongPalette(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val onSurface: Color,
    val onSurfaceMuted: Color,
    val playerAccent: Color,
    val aiAccent: Color,
    val goldAccent: Color,
    val courtTop: Color,
    val courtBottom: Color,
    val courtStripeA: Color,
    val courtStripeB: Color,
    val statusOk: Color,
    val statusWarn: Color,
    val borderSubtle: Color,
)
