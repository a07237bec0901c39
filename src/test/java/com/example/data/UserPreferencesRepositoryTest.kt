/*
 * Checks how the repository maps the preferences DataStore to PongPreferences: the defaults on an
 * empty store, the theme override, and the match totals. Each test empties the shared store first
 * and reads a single emission of preferencesFlow.
 */
package com.example.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.appContext
import com.example.clearPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UserPreferencesRepositoryTest {
    /**
     * Lazy, so it is built on first use, after clear() has run.
     */
    private val repository by lazy { UserPreferencesRepository(appContext) }

    private fun read() = runBlocking { repository.preferencesFlow.first() }

    @Before
    fun clear() {
        clearPreferences()
    }

    @Test
    fun anEmptyStoreGivesSoundOnTheSystemThemeAndZeroCounts() {
        assertEquals(PongPreferences(), read())
    }

    @Test
    fun themeModesMapToTheOverride() {
        runBlocking { repository.setDarkThemeOverride(true) }
        assertEquals(true, read().darkThemeOverride)
        runBlocking { repository.setDarkThemeOverride(false) }
        assertEquals(false, read().darkThemeOverride)
        // An unknown stored theme mode reads as no override, the same as an empty store.
        runBlocking { appContext.pongDataStore.edit { it[intPreferencesKey("theme_mode")] = 5 } }
        assertNull(read().darkThemeOverride)
    }

    @Test
    fun recordMatchResultKeepsTheHigherBestRallyAndCountsWinsAndMatches() {
        runBlocking {
            repository.recordMatchResult(playerWon = true, matchBestRally = 7)
            // Each call counts a match, but only the won match adds a win, and bestRally keeps 7,
            // the higher of the two.
            repository.recordMatchResult(playerWon = false, matchBestRally = 5)
        }
        assertEquals(PongPreferences(totalWins = 1, bestRally = 7, matchesPlayed = 2), read())
        // A lost match still raises bestRally when its rally beats the stored one.
        runBlocking { repository.recordMatchResult(playerWon = false, matchBestRally = 9) }
        assertEquals(9, read().bestRally)
    }
}
