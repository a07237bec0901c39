/*
 * Immutable snapshot of everything a Pong screen needs to draw and play: scores, positions,
 * status, settings and lifetime stats.
 */
package com.example.game

/**
 * Defaults describe a fresh game: status READY, both scores zero, both paddles at x 0.5, sound on
 * and no theme override.
 */
data class PongUiState(
    val difficulty: PongDifficulty = PongDifficulty.MEDIUM,
    val status: PongStatus = PongStatus.READY,
    val playerScore: Int = 0,
    val aiScore: Int = 0,
    val playerX: Float = 0.5f,
    val aiX: Float = 0.5f,
    val ball: PongBall = PongBall(),
    /** Recent ball positions for the motion trail. */
    val ballTrail: List<Pair<Float, Float>> = emptyList(),
    /** Flash shown at the point of the latest impact. */
    val impactFlash: PongImpactFlash = PongImpactFlash(),
    val rallyCount: Int = 0,
    val matchBestRally: Int = 0,
    val playerWonMatch: Boolean = false,
    val soundEnabled: Boolean = true,
    /** Manual theme override; null means no override. */
    val darkThemeOverride: Boolean? = null,
    val totalWins: Int = 0,
    val allTimeBestRally: Int = 0,
)
