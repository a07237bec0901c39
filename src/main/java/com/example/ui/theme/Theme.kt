/*
 * Picks a light or dark color set and gives it to composables in two ways at once: as a custom
 * PongPalette through LocalPongColors and as a Material 3 ColorScheme through MaterialTheme.
 * PongChallengeTheme works out a single dark flag, then picks the matching palette and scheme from
 * the four private constants. It wraps content so that both can be read below it. In each mode the
 * palette and the scheme share the same base colors, so custom-drawn screens and stock components
 * match.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 라이트 / 네온 듀얼 테마 결합.
 *
 * - [LocalPongColors]: 커스텀 팔레트 (코트 그라데이션, 포인트 색, 상태색 등).
 * - [MaterialTheme.colorScheme]: Material 3 호환 매핑 (버튼/텍스트필드 등 기본 컴포넌트 색상).
 */

private val LightPongPalette = PongPalette(
    isDark = false,
    background = IceBgLight,
    surface = IceSurfaceLight,
    surfaceMuted = IceMutedLight,
    onSurface = IceOnSurfaceLight,
    onSurfaceMuted = IceOnMutedLight,
    playerAccent = CyanPlayerLight,
    aiAccent = MagentaAiLight,
    goldAccent = ArcadeGoldLight,
    courtTop = CourtTopLight,
    courtBottom = CourtBottomLight,
    courtStripeA = Color(0xFFC8D7EA),
    courtStripeB = Color(0xFFE5EEF8),
    statusOk = CyanPlayerLight,
    statusWarn = MagentaAiLight,
    borderSubtle = IceOutlineLight
)

/**
 * In dark mode statusWarn reuses the gold accent, while the light palette uses the AI accent for
 * it, so the warning color changes with the mode.
 */
private val DarkPongPalette = PongPalette(
    isDark = true,
    background = NeonBgDark,
    surface = NeonSurfaceDark,
    surfaceMuted = NeonMutedDark,
    onSurface = NeonOnSurfaceDark,
    onSurfaceMuted = NeonOnMutedDark,
    playerAccent = CyanPlayerDark,
    aiAccent = MagentaAiDark,
    goldAccent = ArcadeGoldDark,
    courtTop = CourtTopDark,
    courtBottom = CourtBottomDark,
    courtStripeA = Color(0xFF253463),
    courtStripeB = Color(0xFF0D142C),
    statusOk = CyanPlayerDark,
    statusWarn = ArcadeGoldDark,
    borderSubtle = NeonOutlineDark
)

/**
 * Outside PongChallengeTheme, a read returns the dark palette instead of failing. Because the
 * local is static, a new provided value recomposes the whole provided subtree, not just the places
 * that read it.
 */
val LocalPongColors = staticCompositionLocalOf { DarkPongPalette }

/**
 * Roles not given here keep the lightColorScheme defaults.
 */
private val LightMaterialScheme: ColorScheme = lightColorScheme(
    primary = CyanPlayerLight,
    onPrimary = Color.White,
    secondary = MagentaAiLight,
    onSecondary = Color.White,
    tertiary = ArcadeGoldLight,
    onTertiary = Color.White,
    background = IceBgLight,
    onBackground = IceOnSurfaceLight,
    surface = IceSurfaceLight,
    onSurface = IceOnSurfaceLight,
    surfaceVariant = IceMutedLight,
    onSurfaceVariant = IceOnMutedLight,
    outline = IceOutlineLight
)

private val DarkMaterialScheme: ColorScheme = darkColorScheme(
    primary = CyanPlayerDark,
    onPrimary = Color(0xFF042230),
    secondary = MagentaAiDark,
    onSecondary = Color(0xFF330616),
    tertiary = ArcadeGoldDark,
    onTertiary = Color(0xFF2B1F00),
    background = NeonBgDark,
    onBackground = NeonOnSurfaceDark,
    surface = NeonSurfaceDark,
    onSurface = NeonOnSurfaceDark,
    surfaceVariant = NeonMutedDark,
    onSurfaceVariant = NeonOnMutedDark,
    outline = NeonOutlineDark
)

/** 앱 전체 테마. [darkThemeOverride]가 null이면 시스템 다크 모드 설정을 따름. */
@Composable
fun PongChallengeTheme(
    darkThemeOverride: Boolean? = null,
    content: @Composable () -> Unit
) {
    // An explicit true or false always wins, and only null checks the system. For example, null on
    // a device in dark mode gives useDark = true.
    val useDark = darkThemeOverride ?: isSystemInDarkTheme()
    // The palette and the scheme come from the same flag, so they never mix modes.
    val palette = if (useDark) DarkPongPalette else LightPongPalette
    val scheme = if (useDark) DarkMaterialScheme else LightMaterialScheme

    CompositionLocalProvider(LocalPongColors provides palette) {
        // Typography is the same in both modes; only colors change.
        MaterialTheme(
            colorScheme = scheme,
            typography = AppTypography,
            content = content
        )
    }
}
