/*
 * Reads and writes the Pong settings and statistics in the pongDataStore preferences store. Reads
 * go through preferencesFlow, which rebuilds a PongPreferences from the raw keys each time the
 * store changes. The suspend setters and recordMatchResult write through edit, and their changes
 * come back as a new emission of that flow.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/*
 * Defines a Context extension that yields one preferences DataStore, created by the delegate and
 * stored under a fixed file name.
 */
internal val Context.pongDataStore: DataStore<Preferences> by preferencesDataStore(name = "pong_challenge_prefs")

class UserPreferencesRepository(private val context: Context) {
    private object Keys {
        val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val THEME_MODE = intPreferencesKey("theme_mode") // 0 = System, 1 = Light, 2 = Dark
        val TOTAL_WINS = intPreferencesKey("total_wins")
        val BEST_RALLY = intPreferencesKey("best_rally")
        val MATCHES_PLAYED = intPreferencesKey("matches_played")
    }

    /**
     * Absent keys fall back to the PongPreferences defaults, so an empty store yields sound on,
     * system theme and zero counts.
     */
    val preferencesFlow: Flow<PongPreferences> = context.pongDataStore.data
        .map { preferences ->
            val themeMode = preferences[Keys.THEME_MODE] ?: 0 // 0 = System
            val soundEnabled = preferences[Keys.SOUND_ENABLED] ?: true
            
            // Any stored value other than 1 or 2, as well as a missing key, means following the
            // system.
            val darkThemeOverride = when (themeMode) {
                1 -> false // Light Mode requested
                2 -> true  // Dark Mode requested
                else -> null // Follow System
            }
            
            PongPreferences(
                soundEnabled = soundEnabled,
                darkThemeOverride = darkThemeOverride,
                totalWins = preferences[Keys.TOTAL_WINS] ?: 0,
                bestRally = preferences[Keys.BEST_RALLY] ?: 0,
                matchesPlayed = preferences[Keys.MATCHES_PLAYED] ?: 0
            )
        }

    suspend fun setSoundEnabled(enabled: Boolean) {
        context.pongDataStore.edit { preferences ->
            preferences[Keys.SOUND_ENABLED] = enabled
        }
    }

    /**
     * No method here writes 0, so once a theme is chosen it stays Light or Dark.
     */
    suspend fun setDarkThemeOverride(dark: Boolean) {
        context.pongDataStore.edit { preferences ->
            preferences[Keys.THEME_MODE] = if (dark) 2 else 1
        }
    }

    /**
     * All counters change inside one edit block, so they are updated together. Example: a stored
     * best rally of 7 stays 7 when matchBestRally is 5, and becomes 9 when it is 9.
     */
    suspend fun recordMatchResult(playerWon: Boolean, matchBestRally: Int) {
        context.pongDataStore.edit { preferences ->
            if (playerWon) {
                val currentWins = preferences[Keys.TOTAL_WINS] ?: 0
                preferences[Keys.TOTAL_WINS] = currentWins + 1
            }
            val currentBestRally = preferences[Keys.BEST_RALLY] ?: 0
            if (matchBestRally > currentBestRally) {
                preferences[Keys.BEST_RALLY] = matchBestRally
            }
            val currentMatches = preferences[Keys.MATCHES_PLAYED] ?: 0
            preferences[Keys.MATCHES_PLAYED] = currentMatches + 1
        }
    }
}
