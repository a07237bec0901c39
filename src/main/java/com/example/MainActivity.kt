/*
 * Hosts the Pong game. The activity observes the view model's UI state and renders the screen,
 * with each callback routed back to the view model. It turns every sound event into audio, and
 * paddle hits, points and match results also get haptic feedback. The sound player is created
 * before content is set and released on destroy, and each pause is reported to the view model.
 */
package com.example

import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.game.PongSoundEvent
import com.example.game.PongSoundPlayer
import com.example.game.PongViewModel
import com.example.ui.PongScreen
import com.example.ui.theme.PongChallengeTheme

class MainActivity : ComponentActivity() {
    private val viewModel: PongViewModel by viewModels()
    private lateinit var soundPlayer: PongSoundPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        soundPlayer = PongSoundPlayer(applicationContext)

        setContent {
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            // A non-null override wins, and null means the theme follows the system setting.
            val darkTheme = uiState.darkThemeOverride ?: isSystemInDarkTheme()
            val haptic = LocalHapticFeedback.current

            // Keyed on Unit, so the collector starts once and survives recompositions; it is
            // cancelled when this content leaves composition.
            LaunchedEffect(Unit) {
                viewModel.soundEvents.collect { event ->
                    soundPlayer.play(event)
                    when (event) {
                        // Player paddle hits get a light tick, while points and match endings get
                        // the stronger long-press pulse. Other events only play sound.
                        PongSoundEvent.PADDLE_PLAYER ->
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                        PongSoundEvent.POINT_PLAYER,
                        PongSoundEvent.POINT_AI,
                        PongSoundEvent.MATCH_WIN,
                        PongSoundEvent.MATCH_LOSE ->
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)

                        else -> Unit
                    }
                }
            }

            PongChallengeTheme(darkThemeOverride = uiState.darkThemeOverride) {
                PongScreen(
                    uiState = uiState,
                    isDarkTheme = darkTheme,
                    onSelectDifficulty = viewModel::selectDifficulty,
                    onStartMatch = viewModel::startMatch,
                    onTogglePause = viewModel::togglePause,
                    onMovePaddle = viewModel::movePlayerPaddle,
                    onRestart = viewModel::restartMatch,
                    onToggleSound = viewModel::toggleSound,
                    onToggleTheme = { viewModel.toggleDarkTheme(darkTheme) }
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.onAppPaused()
    }

    override fun onDestroy() {
        // The isInitialized check keeps release from throwing if the activity is destroyed before
        // onCreate assigned the player.
        if (this::soundPlayer.isInitialized) soundPlayer.release()
        super.onDestroy()
    }
}
