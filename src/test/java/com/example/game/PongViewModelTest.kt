/*
 * Drives PongViewModel directly, with no activity. The test calls its public methods, the main
 * looper's clock runs the serve delay and the frames, and the emitted sound events are collected
 * into a list. Each test starts from an emptied store and a new view model that has already taken
 * its first preferences emission.
 */
package com.example.game

import android.app.Application
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.appContext
import com.example.awaitPreferences
import com.example.clearPreferences
import com.example.returnAim
import com.example.settlePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PongViewModelTest {
    private lateinit var vm: PongViewModel
    private lateinit var collector: Job
    private val events = mutableListOf<PongSoundEvent>()
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        clearPreferences()
        vm = PongViewModel(appContext as Application)
        // Main.immediate runs the collector on the main thread, so each event is added to the list
        // as the looper runs.
        collector = CoroutineScope(Dispatchers.Main.immediate).launch { vm.soundEvents.collect { events += it } }
        settlePreferences()
    }

    /**
     * Stops the collector so it doesn't outlive the test's view model.
     */
    @After
    fun tearDown() = collector.cancel()

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs frames until [until] holds. With [follow], the paddle returns each ball. */
    private fun runUntil(follow: Boolean, until: (PongUiState) -> Boolean) {
        // 20,000 frames of 16 ms give about 320 s of game time before the test fails.
        repeat(20_000) {
            if (until(state)) return
            val aim = returnAim(state)
            if (follow && aim != null) vm.movePlayerPaddle(aim)
            advance(16)
        }
        fail("never reached: $state")
    }

    @Test
    fun callsAreIgnoredInTheStatesThatIgnoreThem() {
        // Pause does nothing before a match starts, nor while a serve is pending.
        vm.togglePause()
        assertEquals(PongStatus.READY, state.status)
        vm.startMatch()
        vm.togglePause()
        assertEquals(PongStatus.SERVING, state.status)
        advance(600)
        val playing = state
        // Start during play leaves the state unchanged.
        vm.startMatch()
        assertEquals(playing, state)
        vm.togglePause()
        // Start on a paused match resumes it instead of starting over.
        vm.startMatch()
        assertEquals(playing.copy(status = PongStatus.PLAYING), state)
    }

    @Test
    fun aMatchLeftBeforeItsServeFiredIsServedWhenItResumes() {
        vm.startMatch()
        // Leaving the app before the serve fires pauses the match, and the 1000 ms that follow
        // serve nothing.
        vm.onAppPaused()
        assertEquals(PongStatus.PAUSED, state.status)
        advance(1000)
        // Resuming goes back to SERVING, and the serve fires within 600 ms, toward the player.
        vm.togglePause()
        assertEquals(PongStatus.SERVING, state.status)
        advance(600)
        assertEquals(PongStatus.PLAYING, state.status)
        assertTrue(state.ball.vy > 0f)
    }

    @Test
    fun eachServeGoesTowardTheSideThatConceded() {
        vm.startMatch()
        // Follows each ball until the player wins the first point.
        runUntil(follow = true) { it.playerScore == 1 }
        // A serve that leaving the app kept from firing still goes the same way on resume.
        vm.onAppPaused()
        vm.togglePause()
        advance(600)
        // The AI conceded, so the serve goes up toward it.
        assertTrue(state.ball.vy < 0f)
        // Parked at the wall, the paddle misses the next ball.
        vm.movePlayerPaddle(0f)
        runUntil(follow = false) { it.aiScore == 1 }
        advance(600)
        assertTrue(state.ball.vy > 0f)
    }

    @Test
    fun theMatchEndsAtSevenAndIsRecordedOnce() {
        // A paddle parked at the wall misses every serve.
        vm.movePlayerPaddle(0f)
        runUntil(follow = false) { it.status == PongStatus.MATCH_OVER }
        assertEquals(7, state.aiScore)
        assertFalse(state.playerWonMatch)
        // The last sound of a lost match is MATCH_LOSE.
        assertEquals(PongSoundEvent.MATCH_LOSE, events.last())
        awaitPreferences { it.matchesPlayed == 1 }
        // Two more seconds neither record the match again nor leave MATCH_OVER.
        advance(2000)
        assertEquals(1, awaitPreferences { true }.matchesPlayed)
        assertEquals(PongStatus.MATCH_OVER, state.status)
    }

    @Test
    fun mutedEventsAreNotEmittedButTheSoundOnChimeIs() {
        vm.toggleSound()
        // Waits for the muted setting to be stored before play starts.
        assertFalse(awaitPreferences { !it.soundEnabled }.soundEnabled)
        vm.movePlayerPaddle(0f)
        runUntil(follow = false) { it.aiScore == 1 }
        // While muted, the AI's point emits nothing.
        assertEquals(emptyList<PongSoundEvent>(), events)
        vm.toggleSound()
        assertTrue(awaitPreferences { it.soundEnabled }.soundEnabled)
        // Turning sound back on emits only the chime.
        assertEquals(listOf(PongSoundEvent.SOUND_ON_CHIME), events)
    }
}
