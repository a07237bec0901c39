/*
 * Bundles a step's new ball, AI paddle position, event and impact point.
 */
package com.example.game

data class PongStepResult(
    val ball: PongBall,
    val aiX: Float,
    val event: PongStepEvent,
    val impactX: Float = 0.5f,
    val impactY: Float = 0.5f,
)
