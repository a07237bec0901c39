/*
 * Names each game sound; PongSoundPlayer synthesizes and plays one sound per entry.
 */
package com.example.game

enum class PongSoundEvent {
    PADDLE_PLAYER,
    PADDLE_AI,
    WALL_BOUNCE,
    POINT_PLAYER,
    POINT_AI,
    MATCH_WIN,
    MATCH_LOSE,
    SOUND_ON_CHIME,
}
