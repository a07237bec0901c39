/*
 * Snapshot of sound and theme settings plus lifetime match statistics.
 */
package com.example.data

data class PongPreferences(
    val soundEnabled: Boolean = true,
    val darkThemeOverride: Boolean? = null, // null = follow system
    val totalWins: Int = 0,
    val bestRally: Int = 0,
    val matchesPlayed: Int = 0
)
