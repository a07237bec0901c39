/*
 * Builds the whole Pong game screen from one immutable `PongUiState` and a set of callbacks,
 * holding no state of its own. State flows down into the top bar, difficulty row, scoreboard,
 * court and bottom controls, and every user action flows back up through the lambdas. The
 * available width picks one of two layouts: side by side or stacked. Both layouts use the same
 * components with the same wiring, so any change to a component's arguments has to be made in both
 * branches.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.game.PongDifficulty
import com.example.game.PongUiState
import com.example.ui.components.AiDifficultyRow
import com.example.ui.components.PongBottomControls
import com.example.ui.components.PongCourtArena
import com.example.ui.components.PongScoreboardCard
import com.example.ui.components.PongTopBar
import com.example.ui.theme.LocalPongColors

/**
 * `onMovePaddle` feeds both the court (drag input) and the bottom controls' touch track, so two
 * inputs drive the same paddle callback. `onRestart` is likewise shared by the top bar and the
 * bottom controls (as `onPlayAgain`). `isDarkTheme` only reaches the top bar's toggle; the screen's
 * own colors come from the composition local.
 */
@Composable
fun PongScreen(
    uiState: PongUiState,
    isDarkTheme: Boolean,
    onSelectDifficulty: (PongDifficulty) -> Unit,
    onStartMatch: () -> Unit,
    onTogglePause: () -> Unit,
    onMovePaddle: (Float) -> Unit,
    onRestart: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleTheme: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller must provide `LocalPongColors`. Its background is used for both the Scaffold
    // container and the inner Column, so the strip behind the system insets matches the content
    // area.
    val pongColors = LocalPongColors.current

    // The bottom bar is empty and the insets are `safeDrawing`, so `innerPadding` carries the
    // status bar, navigation bar and cutout sizes. Dropping `.padding(innerPadding)` below would
    // draw the top bar under the system bars.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {},
        containerColor = pongColors.background,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pongColors.background)
                .padding(innerPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top Navigation Bar
            PongTopBar(
                totalWins = uiState.totalWins,
                bestRally = uiState.allTimeBestRally,
                soundEnabled = uiState.soundEnabled,
                isDarkTheme = isDarkTheme,
                onToggleSound = onToggleSound,
                onToggleTheme = onToggleTheme,
                onRestart = onRestart,
                modifier = Modifier.widthIn(max = 920.dp)
            )

            // Main Responsive Container
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // `maxWidth` is measured after the 14.dp horizontal padding on each side. For
                // example, a content area 680.dp wide yields 652.dp, which falls below 660.dp and
                // selects the stacked layout.
                val isWideScreen = maxWidth >= 660.dp

                // In the wide branch, the Row's width minus the single 16.dp gap is split 42/58.
                // For example, 900.dp leaves 884.dp, giving about 371.dp to the left column and
                // 513.dp to the court. In the narrow branch, the court's `weight(1f)` gives it
                // whatever height remains after the difficulty row, scoreboard and controls are
                // measured.
                if (isWideScreen) {
                    // Side-by-side layout for wide screens
                    Row(
                        modifier = Modifier
                            .widthIn(max = 980.dp)
                            .fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Left Column: Scoreboard and Difficulties
                        Column(
                            modifier = Modifier
                                .weight(0.42f)
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // This inner Column keeps the difficulty row and scoreboard together
                            // at the top, 10.dp apart. The outer `SpaceBetween` then pushes the
                            // bottom controls to the foot of the left column.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The row shows `uiState.difficulty` and only reports taps, so the
                                // highlighted choice changes only after the caller updates the
                                // state.
                                AiDifficultyRow(
                                    selected = uiState.difficulty,
                                    onSelect = onSelectDifficulty
                                )
                                // The scoreboard receives the whole state plus the pause toggle,
                                // so pausing can be triggered here as well as from the bottom
                                // controls' state-driven actions.
                                PongScoreboardCard(
                                    uiState = uiState,
                                    onTogglePause = onTogglePause
                                )
                            }

                            // Controls
                            PongBottomControls(
                                uiState = uiState,
                                onStartMatch = onStartMatch,
                                onMovePaddle = onMovePaddle,
                                onPlayAgain = onRestart
                            )
                        }

                        // Right Column: Court Arena
                        PongCourtArena(
                            uiState = uiState,
                            onMovePaddle = onMovePaddle,
                            modifier = Modifier
                                .weight(0.58f)
                                .fillMaxHeight()
                        )
                    }
                } else {
                    // Stacked layout for narrow screens
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .widthIn(max = 560.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 1. Difficulty Controls
                        AiDifficultyRow(
                            selected = uiState.difficulty,
                            onSelect = onSelectDifficulty
                        )

                        // 2. Scoreboard
                        PongScoreboardCard(
                            uiState = uiState,
                            onTogglePause = onTogglePause
                        )

                        // 3. Playable Court Arena
                        PongCourtArena(
                            uiState = uiState,
                            onMovePaddle = onMovePaddle,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        )

                        // 4. Input / Action Console
                        PongBottomControls(
                            uiState = uiState,
                            onStartMatch = onStartMatch,
                            onMovePaddle = onMovePaddle,
                            onPlayAgain = onRestart
                        )
                    }
                }
            }
        }
    }
}
