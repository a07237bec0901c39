/*
 * Per-level tuning that PongEngine reads each frame: AI paddle speed and deadzone, the ball's
 * serve speed, cap and per-hit boost, and each paddle's half-width, all in field units where the
 * width is 1.
 */
package com.example.game

enum class PongDifficulty(
    val aiSpeed: Float,
    val aiDeadzone: Float,
    val baseBallSpeed: Float,
    val maxBallSpeed: Float,
    val playerPaddleHalfWidth: Float,
    val aiPaddleHalfWidth: Float,
    val speedBoostPerHit: Float,
) {
    /**
     * EASY gives the player a wider paddle than the AI (0.148 against 0.112).
     */
    EASY(
        aiSpeed = 0.50f,
        aiDeadzone = 0.068f,
        baseBallSpeed = 0.68f,
        maxBallSpeed = 1.18f,
        playerPaddleHalfWidth = 0.148f,
        aiPaddleHalfWidth = 0.112f,
        speedBoostPerHit = 0.036f,
    ),
    MEDIUM(
        aiSpeed = 0.74f,
        aiDeadzone = 0.034f,
        baseBallSpeed = 0.84f,
        maxBallSpeed = 1.44f,
        playerPaddleHalfWidth = 0.128f,
        aiPaddleHalfWidth = 0.120f,
        speedBoostPerHit = 0.048f,
    ),
    /**
     * PRO reverses the paddle widths, so the AI's paddle is wider than the player's.
     */
    PRO(
        aiSpeed = 1.02f,
        aiDeadzone = 0.014f,
        baseBallSpeed = 0.98f,
        maxBallSpeed = 1.68f,
        playerPaddleHalfWidth = 0.115f,
        aiPaddleHalfWidth = 0.128f,
        speedBoostPerHit = 0.060f,
    ),
}
