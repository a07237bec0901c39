/*
 * Immutable hit-flash state: position, opacity and a player-accent flag.
 */
package com.example.game

data class PongImpactFlash(
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val alpha: Float = 0f,
    val isPlayerAccent: Boolean = true,
)
