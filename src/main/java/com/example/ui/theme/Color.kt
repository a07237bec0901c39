/*
 * Base colours of the two themes: an icy light set and a neon dark set, each with its own player
 * (cyan), AI (magenta) and gold accents, and the court gradient. The four glow colours at the end
 * are drawn on the court in both themes, so they stay bright against either court.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val IceBgLight = Color(0xFFEEF4FB)
val IceSurfaceLight = Color(0xFFFFFFFF)
val IceMutedLight = Color(0xFFDDE7F3)
val IceOnSurfaceLight = Color(0xFF0F1F38)
val IceOnMutedLight = Color(0xFF3F5069)
val IceOutlineLight = Color(0xFFC3D3E8)
val CyanPlayerLight = Color(0xFF00708F)
val MagentaAiLight = Color(0xFFB0124F)
val ArcadeGoldLight = Color(0xFF8A5A00)
val CourtTopLight = Color(0xFF2E4870)
val CourtBottomLight = Color(0xFF3A5783)

val NeonBgDark = Color(0xFF070B1A)
val NeonSurfaceDark = Color(0xFF111936)
val NeonMutedDark = Color(0xFF1A2447)
val NeonOnSurfaceDark = Color(0xFFEAF0FF)
val NeonOnMutedDark = Color(0xFF9AA8CC)
val NeonOutlineDark = Color(0xFF2A3B6E)
val CyanPlayerDark = Color(0xFF22D3EE)
val MagentaAiDark = Color(0xFFFF4FA3)
val ArcadeGoldDark = Color(0xFFFFC940)
val CourtTopDark = Color(0xFF141E45)
val CourtBottomDark = Color(0xFF0A1030)

val ballCoreGold = Color(0xFFFFF3C4)
val ballGlowGold = Color(0xFFFFB300)
val paddleCyanGlow = Color(0xFF22D3EE)
val paddleMagentaGlow = Color(0xFFFF5CA8)
