/*
 * Drives the whole app in Robolectric through MainActivity, one test per user task. Controls are
 * found by tag, text or content description, and clicks and touches go through the Compose test
 * rule. state() then reads the activity's own PongViewModel to check what the screen did. Game
 * time only moves when advance idles the main looper, so the serve delay and the frames run under
 * the test's control. Each test starts from an emptied preferences store and a fresh launch. Tests
 * that close the activity call start() to relaunch, and screenshots of the decor view check
 * colours pixel by pixel.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.game.PongDifficulty
import com.example.game.PongSoundEvent
import com.example.game.PongSoundPlayer
import com.example.game.PongStatus
import com.example.game.PongUiState
import com.example.game.PongViewModel
import com.example.ui.theme.CyanPlayerLight
import com.example.ui.theme.IceBgLight
import com.example.ui.theme.IceSurfaceLight
import com.example.ui.theme.NeonBgDark
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** One test per job in JOBS.md, each driven through MainActivity the way a person uses it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class JobsTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches, so start() can
     * relaunch in the middle of a test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each start() replaces it, and close() closes whichever scenario is current when the test
     * ends.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        // The store is cleared before the launch, so the new view model reads an empty store.
        clearPreferences()
        start()
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits until the view model has taken the store's first emission, before any control is
        // used.
        settlePreferences()
        compose.waitForIdle()
    }

    @After
    fun close() = scenario.close()

    /**
     * Reads the view model scoped to the activity, the same instance the screen draws from.
     * onActivity runs the block before it returns, so state is set by then.
     */
    private fun state(): PongUiState {
        lateinit var state: PongUiState
        scenario.onActivity { state = ViewModelProvider(it)[PongViewModel::class.java].uiState.value }
        return state
    }

    /** Moves the main looper's clock, which drives the serve delay and the frame loop. */
    private fun advance(ms: Long) {
        // Robolectric runs the work posted within the given span, then waitForIdle lets Compose
        // recompose on the new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun tap(tag: String) {
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    private fun touch(tag: String, fraction: Float) {
        // Clicks at a fraction of the node's width on its vertical middle: 0 is the left edge and
        // 1 the right.
        compose.onNodeWithTag(tag).performTouchInput { click(Offset(width * fraction, height / 2f)) }
        compose.waitForIdle()
    }

    /** Runs frames until [until] holds. With [follow], a finger on the court returns each ball. */
    private fun play(follow: Boolean, until: (PongUiState) -> Boolean): PongUiState {
        // 6000 frames of 16 ms give about 96 s of game time before the test fails.
        repeat(6000) {
            val s = state()
            if (until(s)) return s
            val aim = returnAim(s)
            // The aim is clamped to the court, since an edge shot near a wall can fall outside
            // 0..1.
            if (follow && aim != null) touch("pong_court_arena", aim.coerceIn(0f, 1f))
            advance(16)
        }
        throw AssertionError("never reached: ${state()}")
    }

    /** Starts a match with the paddle parked at the wall, and plays until the AI has scored. */
    private fun startAndLetTheAiScore() {
        tap("start_match_button")
        // A touch at the left edge parks the paddle against the wall, so a ball coming toward the
        // player goes past it.
        touch("paddle_touch_track", 0f)
        play(follow = false) { it.aiScore == 1 }
    }

    /** The activity's SoundPool, with every clip reported loaded. */
    private fun loadedPool(): ShadowSoundPool {
        lateinit var player: PongSoundPlayer
        // The player is a private field of the activity, reached by reflection in soundPlayerOf.
        scenario.onActivity { player = soundPlayerOf(it) }
        return shadowOf(loadAllClips(player))
    }

    private fun screenshot(): Bitmap {
        lateinit var bitmap: Bitmap
        scenario.onActivity {
            val view = it.window.decorView
            // ARGB_8888 makes getPixel return the same packed ints as Color.toArgb.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    private fun backgroundPixel() = screenshot().getPixel(2, 600)

    private fun tileFill(tag: String): Int {
        val bounds = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInWindow
        // Samples the tile's horizontal centre, a fifth of the way down from its top.
        return screenshot().getPixel(bounds.center.x.toInt(), (bounds.top + bounds.height * 0.2f).toInt())
    }

    /**
     * The middle dot must match the top bar's text exactly.
     */
    private fun topBarShows(wins: Int, bestRally: Int) =
        compose.onNodeWithText("Wins $wins · Best rally $bestRally").assertIsDisplayed()

    @Test
    fun job1_launchShowsTheGameScreen() {
        topBarShows(0, 0)
        compose.onNodeWithText("Pong Challenge").assertIsDisplayed()
        compose.onNodeWithContentDescription("Sound on").assertIsDisplayed()
        compose.onNodeWithContentDescription("Switch to dark theme").assertIsDisplayed()
        compose.onNodeWithContentDescription("Restart game").assertIsDisplayed()
        for (tag in listOf("difficulty_easy", "difficulty_medium", "difficulty_pro", "pong_court_arena", "start_match_button")) {
            compose.onNodeWithTag(tag).assertIsDisplayed()
        }
        compose.onNodeWithText("AI").assertIsDisplayed()
        compose.onNodeWithText("YOU").assertIsDisplayed()
        compose.onNodeWithText("First to 7").assertIsDisplayed()
        compose.onNodeWithText("Tap Start or drag on the court to serve").assertIsDisplayed()
        // With an empty store and the default, non-night configuration, the light theme shows.
        assertEquals(IceBgLight.toArgb(), backgroundPixel())
        // The start command of the README: this picture is the first screen.
        File("target/pong-screen.png").outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun job2_choosingADifficultyDropsTheMatch() {
        tap("start_match_button")
        // 700 ms is past the serve delay, which job3 places between 400 and 600 ms, so the ball is
        // in play.
        advance(700)
        // Choosing a difficulty in the middle of a match drops it back to READY, so Start shows
        // again.
        tap("difficulty_pro")
        val s = state()
        assertEquals(PongDifficulty.PRO, s.difficulty)
        assertEquals(PongStatus.READY, s.status)
        compose.onNodeWithTag("start_match_button").assertIsDisplayed()
        // The chosen tile fills with the player accent, while the others keep the surface colour.
        assertEquals(CyanPlayerLight.toArgb(), tileFill("difficulty_pro"))
        assertEquals(IceSurfaceLight.toArgb(), tileFill("difficulty_medium"))
    }

    @Test
    fun job3_startServesTowardThePlayer() {
        tap("start_match_button")
        // SERVING lasts at least 400 ms after Start, and the serve has fired by 600 ms.
        compose.onNodeWithText("Serving").assertIsDisplayed()
        advance(400)
        assertEquals(PongStatus.SERVING, state().status)
        advance(200)
        val s = state()
        assertEquals(PongStatus.PLAYING, s.status)
        // A positive vy moves the ball down toward the player's paddle, and y past 0.5 shows it
        // has already travelled that way.
        assertTrue(s.ball.vy > 0f && s.ball.y > 0.5f)
    }

    @Test
    fun job4_thePaddleFollowsTheFingerInsideTheWalls() {
        // A drag on the court moves the paddle to the finger's x, as a fraction of the width, and
        // also starts the match.
        compose.onNodeWithTag("pong_court_arena").performTouchInput {
            down(Offset(width * 0.3f, centerY))
            moveTo(Offset(width * 0.7f, centerY))
        }
        compose.waitForIdle()
        assertEquals(0.7f, state().playerX, 0.01f)
        // The drag started the match, so the serve is still pending.
        assertEquals(PongStatus.SERVING, state().status)
        compose.onNodeWithTag("pong_court_arena").performTouchInput { up() }
        // A touch at the far left is clamped: the paddle's centre stops at MEDIUM's half width
        // plus 0.015.
        touch("paddle_touch_track", 0f)
        assertEquals(PongDifficulty.MEDIUM.playerPaddleHalfWidth + 0.015f, state().playerX, 1e-4f)
    }

    @Test
    fun job5_ralliesAndPoints() {
        tap("start_match_button")
        // Follows each ball until the first return.
        val hit = play(follow = true) { it.rallyCount == 1 }
        compose.onNodeWithText("Rally 1").assertIsDisplayed()
        // The return heads up toward the AI, faster than the serve.
        assertTrue(hit.ball.vy < 0f && hit.ball.speed > PongDifficulty.MEDIUM.baseBallSpeed)
        assertTrue(hit.impactFlash.isPlayerAccent && hit.impactFlash.alpha > 0f)
        // With the paddle parked, the next point ends the rally, whichever side wins it.
        touch("paddle_touch_track", 0f)
        val point = play(follow = false) { it.aiScore + it.playerScore == 1 }
        assertEquals(PongStatus.SERVING, point.status)
        compose.onNodeWithText("1").assertIsDisplayed()
        // 600 ms lets the next serve fire.
        advance(600)
        // The serve goes toward the side that conceded.
        assertEquals(point.aiScore == 1, state().ball.vy > 0f)
    }

    @Test
    fun job6_and_8_aFinishedMatchIsStoredAndPlayAgainStartsAnother() {
        tap("start_match_button")
        // Following every ball wins each point, since returnAim picks a return the AI can't reach.
        val over = play(follow = true) { it.status == PongStatus.MATCH_OVER }
        assertTrue(over.playerWonMatch)
        assertEquals(7, over.playerScore)
        compose.onNodeWithTag("match_over_banner").assertIsDisplayed()
        compose.onNodeWithText("You win!").assertIsDisplayed()
        compose.onNodeWithText("You 7 : ${over.aiScore} AI · best rally ${over.matchBestRally}").assertIsDisplayed()
        // The result is stored after the match ends. Waiting for it also keeps the store from
        // stalling for the next test.
        val stored = awaitPreferences { it.matchesPlayed == 1 }
        assertEquals(1, stored.totalWins)
        assertEquals(over.matchBestRally, stored.bestRally)
        compose.waitForIdle()
        topBarShows(1, over.matchBestRally)

        tap("play_again_button")
        assertEquals(PongStatus.SERVING, state().status)
        assertEquals(0, state().playerScore + state().aiScore)

        // A new activity and view model still show the totals, so they come back from the store.
        scenario.close()
        start()
        topBarShows(1, over.matchBestRally)
    }

    @Test
    fun job7_pauseAndResume() {
        tap("start_match_button")
        advance(700)
        tap("pause_toggle_button")
        compose.onNodeWithText("Paused").assertIsDisplayed()
        val stopped = state().ball
        // While the match is paused, 500 ms of frames leave the ball unchanged.
        advance(500)
        assertEquals(stopped, state().ball)
        compose.onNodeWithText("Resume").performClick()
        advance(100)
        assertEquals(PongStatus.PLAYING, state().status)
        assertNotEquals(stopped, state().ball)

        // STARTED takes the activity through onPause, which pauses the match. Going back to
        // RESUMED doesn't resume it, so Resume is tapped again.
        scenario.moveToState(Lifecycle.State.STARTED)
        compose.waitForIdle()
        assertEquals(PongStatus.PAUSED, state().status)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Resume").performClick()
        advance(100)
        assertEquals(PongStatus.PLAYING, state().status)
    }

    @Test
    fun job8_restartKeepsTheDifficulty() {
        // EASY is chosen first, so restart has a non-default difficulty to keep.
        tap("difficulty_easy")
        startAndLetTheAiScore()
        // Restart serves a new match at once, with both scores at zero.
        tap("restart_button")
        val s = state()
        assertEquals(PongDifficulty.EASY, s.difficulty)
        assertEquals(PongStatus.SERVING, s.status)
        assertEquals(0, s.aiScore + s.playerScore)
        compose.onNodeWithText("Serving").assertIsDisplayed()
    }

    @Test
    fun job9_soundOnAndOff() {
        // The pool is taken before muting, so later plays show whether it was used.
        val pool = loadedPool()
        tap("sound_toggle_button")
        compose.onNodeWithContentDescription("Sound off").assertIsDisplayed()
        assertFalse(awaitPreferences { !it.soundEnabled }.soundEnabled)
        startAndLetTheAiScore()
        // While muted, the point sound never reaches the pool.
        assertFalse(pool.wasPathPlayed(clipFile(PongSoundEvent.POINT_AI).absolutePath))

        tap("sound_toggle_button")
        compose.onNodeWithContentDescription("Sound on").assertIsDisplayed()
        // Turning sound on plays the chime at once.
        assertTrue(pool.wasPathPlayed(clipFile(PongSoundEvent.SOUND_ON_CHIME).absolutePath))
        assertTrue(awaitPreferences { it.soundEnabled }.soundEnabled)
    }

    @Test
    fun job10_theChosenThemeIsStoredAndWinsOverTheSystem() {
        // The first toggle goes to dark, since the app launched in light.
        tap("theme_toggle_button")
        compose.onNodeWithContentDescription("Switch to light theme").assertIsDisplayed()
        assertEquals(NeonBgDark.toArgb(), backgroundPixel())
        tap("theme_toggle_button")
        // Toggling back stores an explicit false rather than clearing the override.
        assertEquals(false, awaitPreferences { it.darkThemeOverride == false }.darkThemeOverride)

        // The system switches to night mode, yet after a relaunch the stored light choice still
        // wins.
        RuntimeEnvironment.setQualifiers("+night")
        scenario.close()
        start()
        assertEquals(IceBgLight.toArgb(), backgroundPixel())
    }

    @Test
    fun job11_soundsAreSynthesizedPlayedAndFelt() {
        lateinit var player: PongSoundPlayer
        lateinit var composeView: View
        scenario.onActivity {
            player = soundPlayerOf(it)
            // The first child of the content frame's first child: the view whose haptic feedback
            // is checked.
            composeView = (it.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        }
        val pool = loadedPool()
        // Each clip file is longer than a 44-byte WAV header, so sample data was written.
        for (event in PongSoundEvent.entries) assertTrue(clipFile(event).length() > 44)
        startAndLetTheAiScore()
        assertTrue(pool.wasPathPlayed(clipFile(PongSoundEvent.POINT_AI).absolutePath))
        // The AI's point is also felt, as a long-press haptic on that view.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(composeView).lastHapticFeedbackPerformed())

        scenario.close()
        // Clears the plays so far, so only plays after the close are checked.
        pool.clearPlayed()
        player.play(PongSoundEvent.MATCH_WIN)
        // Once the activity is closed, a play no longer goes through the pool.
        assertFalse(pool.wasPathPlayed(clipFile(PongSoundEvent.MATCH_WIN).absolutePath))
    }
}
