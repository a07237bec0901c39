/*
 * Runs a single-player Pong match against an AI paddle, keeping all match state in one StateFlow
 * and announcing sounds through a separate SharedFlow. A match moves from READY to SERVING to
 * PLAYING, goes back to SERVING after each point, and ends in MATCH_OVER once either side reaches
 * 7. PAUSED is entered from play, or from a pending serve when the app is left, and leads back to
 * PLAYING, or to SERVING when the serve had not fired. A serve coroutine waits briefly and then
 * starts a frame loop that advances the ball through PongEngine.step roughly every 16 ms,
 * turning each step's event into state changes and sounds. Stored preferences feed sound, theme
 * and lifetime stats into the same state, and each finished match is written back.
 */
package com.example.game

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.UserPreferencesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PongViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies the persisted settings and lifetime stats, and receives match results and setting
     * changes.
     */
    private val prefsRepo = UserPreferencesRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(PongUiState())
    val uiState: StateFlow<PongUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an event only reaches collectors active at emit time. The 24-slot buffer
     * lets tryEmit succeed without suspending while a collector lags; once it is full, tryEmit
     * returns false and that sound is lost.
     */
    private val _soundEvents = MutableSharedFlow<PongSoundEvent>(extraBufferCapacity = 24)
    val soundEvents: SharedFlow<PongSoundEvent> = _soundEvents.asSharedFlow()

    /**
     * Both jobs are cancelled before either is relaunched, so no two frame loops or serves can run
     * at once.
     */
    private var gameLoopJob: Job? = null
    private var serveJob: Job? = null
    /** The direction of the latest serve, for a serve that a pause kept from firing. */
    private var pendingServeTowardPlayer = true

    init {
        viewModelScope.launch {
            // Each emission overwrites only these four fields and leaves match state untouched.
            // This includes the emission that follows toggleSound or toggleDarkTheme persisting
            // its value.
            prefsRepo.preferencesFlow.collect { prefs ->
                _uiState.update {
                    it.copy(
                        soundEnabled = prefs.soundEnabled,
                        darkThemeOverride = prefs.darkThemeOverride,
                        totalWins = prefs.totalWins,
                        allTimeBestRally = prefs.bestRally
                    )
                }
            }
        }
    }

    /**
     * Changing difficulty always discards the current match and waits in READY.
     */
    fun selectDifficulty(difficulty: PongDifficulty) {
        resetMatch(difficulty = difficulty, autoStart = false)
    }

    fun restartMatch() {
        resetMatch(difficulty = _uiState.value.difficulty, autoStart = true)
    }

    /**
     * A call while a ball is in play or about to be served does nothing. A paused match resumes
     * instead of restarting. From READY or MATCH_OVER a fresh match is served.
     */
    fun startMatch() {
        val state = _uiState.value
        if (state.status == PongStatus.PLAYING || state.status == PongStatus.SERVING) return
        if (state.status == PongStatus.PAUSED) {
            resumeMatch()
            return
        }
        resetMatch(difficulty = state.difficulty, autoStart = true)
    }

    /**
     * Only PLAYING and PAUSED react. A tap during SERVING, READY or MATCH_OVER is ignored, and a
     * pending serve is not touched here.
     */
    fun togglePause() {
        val state = _uiState.value
        when (state.status) {
            PongStatus.PLAYING -> {
                gameLoopJob?.cancel()
                _uiState.update { it.copy(status = PongStatus.PAUSED) }
            }
            PongStatus.PAUSED -> resumeMatch()
            else -> Unit
        }
    }

    /**
     * Sets PLAYING before starting the loop because the loop exits on its first frame if the
     * status is anything else. A match paused before its serve fired still has the parked, still
     * ball, so it is served again instead, toward the side that serve was going to.
     */
    private fun resumeMatch() {
        val state = _uiState.value
        if (state.status != PongStatus.PAUSED) return
        if (state.ball.vx == 0f && state.ball.vy == 0f) return launchServe(pendingServeTowardPlayer)
        _uiState.update { it.copy(status = PongStatus.PLAYING) }
        startLoop()
    }

    fun movePlayerPaddle(normalizedX: Float) {
        val state = _uiState.value
        val clamped = PongEngine.clampPaddleX(
            x = normalizedX,
            halfWidth = state.difficulty.playerPaddleHalfWidth
        )
        _uiState.update { it.copy(playerX = clamped) }

        // Uses the status read before the paddle update, so the first drag in READY both moves the
        // paddle and starts the match.
        if (state.status == PongStatus.READY) {
            startMatch()
        }
    }

    /**
     * Cancels running jobs first so a stale frame or serve cannot overwrite the fresh state.
     * Scores, positions, trail, flash, rally counters and the win flag all go back to their
     * starting values.
     */
    private fun resetMatch(difficulty: PongDifficulty, autoStart: Boolean) {
        gameLoopJob?.cancel()
        serveJob?.cancel()
        _uiState.update {
            it.copy(
                difficulty = difficulty,
                status = if (autoStart) PongStatus.SERVING else PongStatus.READY,
                playerScore = 0,
                aiScore = 0,
                playerX = 0.5f,
                aiX = 0.5f,
                ball = PongBall(x = 0.5f, y = 0.5f, vx = 0f, vy = 0f, speed = difficulty.baseBallSpeed),
                ballTrail = emptyList(),
                impactFlash = PongImpactFlash(),
                rallyCount = 0,
                matchBestRally = 0,
                playerWonMatch = false
            )
        }

        if (autoStart) {
            // Every new match serves toward the player.
            launchServe(serveTowardPlayer = true)
        }
    }

    /**
     * Parks the ball at the centre with zero velocity during the pause. The rally count restarts
     * with each serve, but matchBestRally carries across points.
     */
    private fun launchServe(serveTowardPlayer: Boolean) {
        gameLoopJob?.cancel()
        serveJob?.cancel()
        pendingServeTowardPlayer = serveTowardPlayer

        val difficulty = _uiState.value.difficulty
        _uiState.update {
            it.copy(
                status = PongStatus.SERVING,
                ball = PongBall(x = 0.5f, y = 0.5f, vx = 0f, vy = 0f, speed = difficulty.baseBallSpeed),
                ballTrail = emptyList(),
                rallyCount = 0
            )
        }

        serveJob = viewModelScope.launch {
            // After 520 ms the status is checked again, so a pause, reset or restart during the
            // wait leaves the serve unfired.
            delay(520)
            val current = _uiState.value
            if (current.status != PongStatus.SERVING) return@launch

            val serveBall = PongEngine.createServeBall(
                difficulty = current.difficulty,
                serveTowardPlayer = serveTowardPlayer
            )
            _uiState.update {
                it.copy(
                    status = PongStatus.PLAYING,
                    ball = serveBall
                )
            }
            // The loop is started only after the status is PLAYING, because it stops as soon as it
            // sees any other status.
            startLoop()
        }
    }

    private fun startLoop() {
        gameLoopJob?.cancel()
        gameLoopJob = viewModelScope.launch {
            // Measures real elapsed time instead of trusting the 16 ms delay, so ball speed
            // follows the wall clock even when frames run late.
            var lastTimeMs = SystemClock.uptimeMillis()
            // Runs until the match leaves PLAYING or a point is scored; cancellation stops it at delay()
            while (true) {
                delay(16)
                val now = SystemClock.uptimeMillis()
                // Clamped to at least 1 ms so dt is never zero. For example, a 20 ms gap gives dt
                // = 0.02 s.
                val dt = (now - lastTimeMs).coerceAtLeast(1L) / 1000f
                lastTimeMs = now

                val current = _uiState.value
                if (current.status != PongStatus.PLAYING) return@launch

                val step = PongEngine.step(
                    ball = current.ball,
                    playerX = current.playerX,
                    aiX = current.aiX,
                    difficulty = current.difficulty,
                    dtSeconds = dt
                )

                // The flash fades by 3.2 alpha per second. A full 1.0 flash lasts about 0.31 s,
                // losing 0.0512 on a 16 ms frame.
                val flashAlpha = (current.impactFlash.alpha - 3.2f * dt).coerceAtLeast(0f)
                // Appends the new ball position and keeps only the newest 9 points for the trail.
                val newTrail = (current.ballTrail + (step.ball.x to step.ball.y)).takeLast(9)

                when (step.event) {
                    PongStepEvent.NONE -> {
                        _uiState.update {
                            it.copy(
                                ball = step.ball,
                                aiX = step.aiX,
                                ballTrail = newTrail,
                                impactFlash = current.impactFlash.copy(alpha = flashAlpha)
                            )
                        }
                    }
                    PongStepEvent.WALL_BOUNCE -> {
                        emitSound(PongSoundEvent.WALL_BOUNCE)
                        _uiState.update {
                            it.copy(
                                ball = step.ball,
                                aiX = step.aiX,
                                ballTrail = newTrail,
                                impactFlash = PongImpactFlash(
                                    x = step.impactX,
                                    y = step.impactY,
                                    alpha = 0.85f,
                                    isPlayerAccent = true
                                )
                            )
                        }
                    }
                    PongStepEvent.PLAYER_HIT -> {
                        // Each paddle touch extends the rally by one, and the match best keeps the
                        // maximum. For example, rally 3 with best 5 becomes rally 4 with best 5,
                        // and rally 5 becomes rally 6 with best 6.
                        val newRally = current.rallyCount + 1
                        val newMatchBest = maxOf(current.matchBestRally, newRally)
                        emitSound(PongSoundEvent.PADDLE_PLAYER)
                        _uiState.update {
                            it.copy(
                                ball = step.ball,
                                aiX = step.aiX,
                                ballTrail = newTrail,
                                impactFlash = PongImpactFlash(
                                    x = step.impactX,
                                    y = step.impactY,
                                    alpha = 1.0f,
                                    isPlayerAccent = true
                                ),
                                rallyCount = newRally,
                                matchBestRally = newMatchBest
                            )
                        }
                    }
                    PongStepEvent.AI_HIT -> {
                        val newRally = current.rallyCount + 1
                        val newMatchBest = maxOf(current.matchBestRally, newRally)
                        emitSound(PongSoundEvent.PADDLE_AI)
                        _uiState.update {
                            it.copy(
                                ball = step.ball,
                                aiX = step.aiX,
                                ballTrail = newTrail,
                                impactFlash = PongImpactFlash(
                                    x = step.impactX,
                                    y = step.impactY,
                                    alpha = 1.0f,
                                    isPlayerAccent = false
                                ),
                                rallyCount = newRally,
                                matchBestRally = newMatchBest
                            )
                        }
                    }
                    // Leaves the loop once the point is handled, so no further frame runs on the
                    // finished rally.
                    PongStepEvent.PLAYER_SCORED -> {
                        handlePointScored(playerScored = true)
                        return@launch
                    }
                    PongStepEvent.AI_SCORED -> {
                        handlePointScored(playerScored = false)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Reads the scores before updating them. For example, player 6 and AI 4 with the player
     * scoring gives 7 to 4: the match ends and playerWon is true.
     */
    private fun handlePointScored(playerScored: Boolean) {
        val prev = _uiState.value
        val newPlayerScore = prev.playerScore + if (playerScored) 1 else 0
        val newAiScore = prev.aiScore + if (!playerScored) 1 else 0

        // The first side to reach 7 wins, with no win-by-two rule. Since only one side scores per
        // call, the two totals can never both reach 7.
        val matchEnded = newPlayerScore >= PongEngine.WINNING_SCORE || newAiScore >= PongEngine.WINNING_SCORE

        if (matchEnded) {
            val playerWon = newPlayerScore > newAiScore
            _uiState.update {
                it.copy(
                    status = PongStatus.MATCH_OVER,
                    playerScore = newPlayerScore,
                    aiScore = newAiScore,
                    ball = PongBall(x = 0.5f, y = 0.5f),
                    ballTrail = emptyList(),
                    playerWonMatch = playerWon
                )
            }
            emitSound(if (playerWon) PongSoundEvent.MATCH_WIN else PongSoundEvent.MATCH_LOSE)
            viewModelScope.launch {
                // Records the best rally reached before this point, since a scoring frame never
                // changes matchBestRally.
                prefsRepo.recordMatchResult(playerWon, prev.matchBestRally)
            }
        } else {
            emitSound(if (playerScored) PongSoundEvent.POINT_PLAYER else PongSoundEvent.POINT_AI)
            _uiState.update {
                it.copy(playerScore = newPlayerScore, aiScore = newAiScore)
            }
            // Serves toward the side that just conceded. If the player scored, the ball goes
            // toward the AI; if the AI scored, it goes toward the player.
            launchServe(serveTowardPlayer = !playerScored)
        }
    }

    /**
     * Updates the state at once and persists the new value in the background. The chime bypasses
     * emitSound, which would otherwise drop it because soundEnabled has only just been set.
     */
    fun toggleSound() {
        val newValue = !_uiState.value.soundEnabled
        _uiState.update { it.copy(soundEnabled = newValue) }
        viewModelScope.launch { prefsRepo.setSoundEnabled(newValue) }
        // Play a confirmation chime only when turning sound ON
        if (newValue) {
            _soundEvents.tryEmit(PongSoundEvent.SOUND_ON_CHIME)
        }
    }

    /**
     * Stores the inverse of the theme the caller currently shows, so the first toggle fixes an
     * explicit override.
     */
    fun toggleDarkTheme(currentlyDark: Boolean) {
        val newValue = !currentlyDark
        _uiState.update { it.copy(darkThemeOverride = newValue) }
        viewModelScope.launch { prefsRepo.setDarkThemeOverride(newValue) }
    }

    /**
     * Stops both the frame loop and a pending serve, so the game does not advance while the app is
     * in the background.
     */
    fun onAppPaused() {
        val state = _uiState.value
        if (state.status == PongStatus.PLAYING || state.status == PongStatus.SERVING) {
            gameLoopJob?.cancel()
            serveJob?.cancel()
            _uiState.update { it.copy(status = PongStatus.PAUSED) }
        }
    }

    /**
     * Checks the current soundEnabled on every emit, so muting takes effect on the next event.
     */
    private fun emitSound(event: PongSoundEvent) {
        if (_uiState.value.soundEnabled) {
            _soundEvents.tryEmit(event)
        }
    }

    /**
     * Cancels both jobs before the scope shuts down.
     */
    override fun onCleared() {
        gameLoopJob?.cancel()
        serveJob?.cancel()
        super.onCleared()
    }
}
