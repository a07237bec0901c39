/*
 * Immutable ball state in unit-field coordinates, with velocity and scalar speed.
 */
package com.example.game

data class PongBall(
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val vx: Float = 0f,
    val vy: Float = 0f,
    val speed: Float = 0.84f,
)
