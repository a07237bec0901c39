/*
 * Lifecycle states of a Pong match, from waiting to start through match end.
 */
package com.example.game

enum class PongStatus { READY, SERVING, PLAYING, PAUSED, MATCH_OVER }
