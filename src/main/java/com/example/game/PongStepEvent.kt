/*
 * Outcomes one physics step can report, such as bounces, paddle hits or scores.
 */
package com.example.game

/** Event produced by a single physics step. */
enum class PongStepEvent {
    NONE, WALL_BOUNCE, PLAYER_HIT, AI_HIT, PLAYER_SCORED, AI_SCORED,
}
