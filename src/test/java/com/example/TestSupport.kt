package com.example

import android.content.Context
import android.media.SoundPool
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.data.PongPreferences
import com.example.data.UserPreferencesRepository
import com.example.data.pongDataStore
import com.example.game.PongSoundEvent
import com.example.game.PongSoundPlayer
import com.example.game.PongStatus
import com.example.game.PongUiState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.File

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The preferences DataStore lives as long as the sandbox, so each test starts by emptying it. A
 * view model's edit runs its transform on the main looper, which is dropped when a test ends: a
 * test that changes a setting waits for it to be stored, or the store stalls for the next test.
 */
fun clearPreferences() = runBlocking { appContext.pongDataStore.edit { it.clear() } }

/**
 * DataStore writes on its own IO thread but runs each edit's transform in the caller's context,
 * the main looper for the view model, so the looper is run while a stored value is polled for.
 */
fun awaitPreferences(condition: (PongPreferences) -> Boolean): PongPreferences {
    val repository = UserPreferencesRepository(appContext)
    repeat(100) {
        val prefs = runBlocking { repository.preferencesFlow.first() }
        if (condition(prefs)) return prefs
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    throw AssertionError("stored preferences never matched: " + runBlocking { repository.preferencesFlow.first() })
}

/**
 * Lets a new view model take the store's first emission, which would otherwise overwrite a setting
 * that a test changes before it arrives.
 */
fun settlePreferences() {
    awaitPreferences { true }
    repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Where the player's paddle goes for a falling ball near it, or null: its edge under the ball, so
 * the return leaves at a steep angle away from the AI, one the AI can't reach.
 */
fun returnAim(s: PongUiState): Float? =
    if (s.status == PongStatus.PLAYING && s.ball.vy > 0f && s.ball.y > 0.7f) {
        s.ball.x - s.difficulty.playerPaddleHalfWidth * if (s.aiX > 0.5f) -0.9f else 0.9f
    } else {
        null
    }

fun clipFile(event: PongSoundEvent) = File(appContext.cacheDir, "pong_sfx/${event.name.lowercase()}.wav")

fun <T> field(owner: Any, name: String): T =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

/**
 * Waits until the player has handed every clip to its SoundPool, then reports each load as done,
 * as the platform does once it has decoded them, so play takes the pool path.
 */
fun loadAllClips(player: PongSoundPlayer, success: (PongSoundEvent) -> Boolean = { true }): SoundPool {
    val ids: Map<*, *> = field(player, "soundIds")
    repeat(250) { if (ids.size < PongSoundEvent.entries.size) Thread.sleep(20) }
    val pool: SoundPool = field(player, "soundPool")
    for (event in PongSoundEvent.entries) shadowOf(pool).notifyPathLoaded(clipFile(event).absolutePath, success(event))
    return pool
}

fun soundPlayerOf(activity: MainActivity): PongSoundPlayer = field(activity, "soundPlayer")
