/*
 * The Material 3 type scale that PongChallengeTheme uses in both modes: the library defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography

val AppTypography = Typography()
