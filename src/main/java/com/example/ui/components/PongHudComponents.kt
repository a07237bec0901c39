/*
 * Draws the heads-up pieces around the Pong playing field: a title bar with totals and sound,
 * theme and restart buttons, a difficulty picker, a scoreboard card and a bottom control area.
 * None of them holds state. They read colors from the LocalPongColors composition local and values
 * from their parameters or a PongUiState, and they hand every tap or drag back through callback
 * lambdas. The caller owns the state and recomposes these functions with new values. The bottom
 * area switches on PongStatus: a serve button before play, a touch track during play that sends
 * paddle positions as fractions of its width, and a result banner once the match ends. Stable
 * testTag strings on each interactive element let UI tests find them.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.game.PongDifficulty
import com.example.game.PongEngine
import com.example.game.PongStatus
import com.example.game.PongUiState
import com.example.ui.theme.LocalPongColors

/**
 * Shows the app title with a wins and best rally summary on the left and three 48 dp icon buttons
 * on the right. It keeps no state, so the sound and theme icons only change when the caller passes
 * new soundEnabled or isDarkTheme values after the callbacks run.
 */
@Composable
fun PongTopBar(
    totalWins: Int,
    bestRally: Int,
    soundEnabled: Boolean,
    isDarkTheme: Boolean,
    onToggleSound: () -> Unit,
    onToggleTheme: () -> Unit,
    onRestart: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalPongColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the title column only the width left once the fixed-size button row is
        // measured. That is why both texts are single-line with an ellipsis: they cannot wrap or
        // push the buttons off screen.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_trophy),
                    contentDescription = stringResource(R.string.cd_trophy_icon),
                    modifier = Modifier.size(13.dp),
                    tint = colors.goldAccent
                )
                // Joins two labels and the counts into one line. For example, totalWins 3 and
                // bestRally 12 give the wins label, 3, a middle dot, the best rally label and 12.
                Text(
                    text = "${stringResource(R.string.label_wins)} $totalWins · ${stringResource(R.string.label_best_rally)} $bestRally",
                    color = colors.onSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onToggleSound,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("sound_toggle_button")
            ) {
                // The sound icon, its description and its tint all show the current state. When
                // enabled it is the volume-up icon in the player accent, and when disabled the
                // volume-off icon in the muted color.
                Icon(
                    painter = painterResource(
                        if (soundEnabled) R.drawable.ic_volume_up else R.drawable.ic_volume_off
                    ),
                    contentDescription = stringResource(
                        if (soundEnabled) R.string.cd_sound_on else R.string.cd_sound_off
                    ),
                    modifier = Modifier.size(21.dp),
                    tint = if (soundEnabled) colors.playerAccent else colors.onSurfaceMuted
                )
            }
            IconButton(
                onClick = onToggleTheme,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("theme_toggle_button")
            ) {
                // Unlike the sound button, the theme icon and description name the mode a tap
                // switches to, so a dark theme shows the light-mode icon.
                Icon(
                    painter = painterResource(
                        if (isDarkTheme) R.drawable.ic_light_mode else R.drawable.ic_dark_mode
                    ),
                    contentDescription = stringResource(
                        if (isDarkTheme) R.string.cd_switch_to_light else R.string.cd_switch_to_dark
                    ),
                    modifier = Modifier.size(21.dp),
                    tint = colors.onSurface
                )
            }
            IconButton(
                onClick = onRestart,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("restart_button")
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_restart),
                    contentDescription = stringResource(R.string.cd_restart_game),
                    modifier = Modifier.size(21.dp),
                    tint = colors.onSurface
                )
            }
        }
    }
}

/**
 * Lays out one equal-width selectable tile per PongDifficulty entry, in declaration order. Tapping
 * a tile only reports it through onSelect, and the highlight moves once the caller passes the new
 * selection back in.
 */
@Composable
fun AiDifficultyRow(
    selected: PongDifficulty,
    onSelect: (PongDifficulty) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalPongColors.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Iterating entries gives any new difficulty a tile automatically. The when below names
        // every entry without an else, though, so a new entry also needs a label there before this
        // compiles.
        PongDifficulty.entries.forEach { difficulty ->
            val isSelected = difficulty == selected
            val label = when (difficulty) {
                PongDifficulty.EASY -> stringResource(R.string.ai_easy)
                PongDifficulty.MEDIUM -> stringResource(R.string.ai_medium)
                PongDifficulty.PRO -> stringResource(R.string.ai_pro)
            }
            // Each tile's test tag comes from the enum name in lower case, so MEDIUM is found as
            // difficulty_medium. heightIn keeps at least a 48 dp touch target while still letting
            // a taller label grow the tile.
            Surface(
                onClick = { onSelect(difficulty) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("difficulty_${difficulty.name.lowercase()}"),
                shape = RoundedCornerShape(12.dp),
                color = if (isSelected) colors.playerAccent else colors.surface,
                border = BorderStroke(
                    width = 1.dp,
                    color = if (isSelected) colors.playerAccent else colors.borderSubtle
                )
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Selected tiles fill with the player accent, so their text switches to the
                    // scheme's onPrimary color and a heavier weight to stay readable against that
                    // fill.
                    Text(
                        text = label,
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimary else colors.onSurface,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold
                        )
                    )
                }
            }
        }
    }
}

/**
 * Shows the AI score on the left and the player's score on the right. Between them sit a rally
 * pill and, while a point is in play or paused, a pause button.
 */
@Composable
fun PongScoreboardCard(
    uiState: PongUiState,
    onTogglePause: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalPongColors.current
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, colors.borderSubtle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The two score columns take equal weight, so the centre column stays in the middle
            // however wide the scores grow.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.label_ai),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.8.sp
                    ),
                    color = colors.aiAccent
                )
                Text(
                    text = "${uiState.aiScore}",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 26.sp
                    ),
                    color = colors.aiAccent
                )
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A 999 dp corner radius is larger than any height this pill reaches, and
                // RoundedCornerShape limits a corner to half the shorter side, so the pill always
                // renders as a full capsule.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = colors.goldAccent.copy(alpha = 0.16f),
                    border = BorderStroke(1.dp, colors.goldAccent.copy(alpha = 0.45f))
                ) {
                    Text(
                        text = if (uiState.rallyCount > 0) {
                            stringResource(R.string.format_rally, uiState.rallyCount)
                        } else {
                            stringResource(R.string.label_first_to, PongEngine.WINNING_SCORE)
                        },
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                        color = colors.goldAccent,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    )
                }
                // The pause control appears only while PLAYING or PAUSED, so it is hidden during
                // SERVING, READY and MATCH_OVER. Its label reads resume when paused and pause
                // otherwise, and one onTogglePause callback serves both.
                if (uiState.status == PongStatus.PLAYING || uiState.status == PongStatus.PAUSED) {
                    FilledTonalButton(
                        onClick = onTogglePause,
                        modifier = Modifier
                            .height(34.dp)
                            .testTag("pause_toggle_button"),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                    ) {
                        Text(
                            text = if (uiState.status == PongStatus.PAUSED) {
                                stringResource(R.string.action_resume)
                            } else {
                                stringResource(R.string.action_pause)
                            },
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = stringResource(R.string.label_you),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.8.sp
                    ),
                    color = colors.playerAccent
                )
                Text(
                    text = "${uiState.playerScore}",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 26.sp
                    ),
                    color = colors.playerAccent
                )
            }
        }
    }
}

/**
 * Picks the bottom area from uiState.status. Only the touch track calls onMovePaddle, only the
 * ready state's button calls onStartMatch, and only the banner's button calls onPlayAgain.
 */
@Composable
fun PongBottomControls(
    uiState: PongUiState,
    onStartMatch: () -> Unit,
    onMovePaddle: (Float) -> Unit,
    onPlayAgain: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalPongColors.current
    // The description is resolved here because stringResource is composable and cannot be called
    // inside the non-composable semantics block below.
    val sliderCd = stringResource(R.string.cd_paddle_slider)
    // The pointerInput below is keyed on Unit, so its gesture coroutine starts once and never
    // restarts. Reading the callback through rememberUpdatedState lets that long-lived coroutine
    // always call the newest onMovePaddle passed in by recomposition.
    val latestMove by rememberUpdatedState(onMovePaddle)
    when (uiState.status) {
        // Before the match the area is a centred hint above a full-width start button at least 52
        // dp tall.
        PongStatus.READY -> {
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.hint_tap_to_serve),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurfaceMuted,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center
                )
                Button(
                    onClick = onStartMatch,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("start_match_button"),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.playerAccent,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Text(stringResource(R.string.action_start_match), fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // While serving, playing or paused the area becomes a touch track. It still takes input
        // while paused, so moves still reach onMovePaddle and the caller decides whether to apply
        // them.
        PongStatus.SERVING, PongStatus.PLAYING, PongStatus.PAUSED -> {
            Surface(
                modifier = modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .semantics { contentDescription = sliderCd }
                    .pointerInput(Unit) {
                        // Reports the touch position as a fraction of the track width.
                        awaitEachGesture {
                            // The first down is reported at once, so a plain tap without a drag
                            // still moves the paddle. For example, a touch at x 100 on a 400 px
                            // wide track sends 0.25.
                            val down = awaitFirstDown()
                            latestMove(down.position.x / size.width)
                            // Each later event reports every change's position and consumes it so
                            // enclosing gesture handlers do not also act on the drag. With several
                            // fingers the last change in an event is the latest value sent. The
                            // loop ends when no pointer in the event is pressed, and the fraction
                            // is never clamped, so positions outside the track pass through below
                            // 0 or above 1.
                            do {
                                val event = awaitPointerEvent()
                                event.changes.forEach { change ->
                                    latestMove(change.position.x / size.width)
                                    change.consume()
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
                    .testTag("paddle_touch_track"),
                shape = RoundedCornerShape(16.dp),
                color = colors.surface,
                border = BorderStroke(1.5.dp, colors.playerAccent.copy(alpha = 0.55f))
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Canvas coordinates are pixels, so the fixed numbers here (the 24 px lane
                    // inset, 8 px edge margin and 32 px and 20 px paddle heights) do not scale
                    // with screen density.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val laneY = size.height / 2f
                        drawLine(
                            color = colors.borderSubtle,
                            start = Offset(24f, laneY),
                            end = Offset(size.width - 24f, laneY),
                            strokeWidth = 4f
                        )
                        // The paddle preview takes its size from the difficulty's half width and
                        // its centre from playerX, both as fractions of the track width. cx is
                        // clamped so the outer rectangle stays 8 px inside each edge. For example,
                        // a 400 px track with a half width fraction of 0.1 gives halfW 40 and a
                        // range of 48 to 352, so playerX 0.05 (20 px) draws at 48.
                        val halfW = uiState.difficulty.playerPaddleHalfWidth * size.width
                        val cx = (uiState.playerX * size.width).coerceIn(
                            halfW + 8f,
                            size.width - halfW - 8f
                        )
                        // A faint rectangle the full paddle width sits behind a solid core
                        // extending 0.72 of the half width to each side. The core is therefore
                        // 1.44 halfW wide, and both shapes are centred on cx and laneY.
                        drawRoundRect(
                            color = colors.playerAccent.copy(alpha = 0.25f),
                            topLeft = Offset(cx - halfW, laneY - 16f),
                            size = Size(halfW * 2f, 32f),
                            cornerRadius = CornerRadius(16f, 16f)
                        )
                        drawRoundRect(
                            color = colors.playerAccent,
                            topLeft = Offset(cx - halfW * 0.72f, laneY - 10f),
                            size = Size(halfW * 1.44f, 20f),
                            cornerRadius = CornerRadius(10f, 10f)
                        )
                    }
                    // The hint is drawn after the Canvas, so it sits on top of the lane near the
                    // track's top edge.
                    Text(
                        text = stringResource(R.string.hint_slide_paddle),
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 3.dp),
                        color = colors.onSurfaceMuted.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
            }
        }
        // After the match the banner is tinted with the winner's accent, chosen from
        // playerWonMatch, and summarises the final score.
        PongStatus.MATCH_OVER -> {
            val winColor = if (uiState.playerWonMatch) colors.playerAccent else colors.aiAccent
            Surface(
                modifier = modifier
                    .fillMaxWidth()
                    .testTag("match_over_banner"),
                shape = RoundedCornerShape(16.dp),
                color = winColor.copy(alpha = 0.14f),
                border = BorderStroke(1.5.dp, winColor.copy(alpha = 0.65f))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = if (uiState.playerWonMatch) {
                                stringResource(R.string.result_you_win)
                            } else {
                                stringResource(R.string.result_ai_wins)
                            },
                            color = winColor,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold)
                        )
                        // The summary string gets its arguments in the order player score, AI
                        // score, match best rally, so its placeholders must follow that order.
                        Text(
                            text = stringResource(
                                R.string.result_summary,
                                uiState.playerScore,
                                uiState.aiScore,
                                uiState.matchBestRally
                            ),
                            color = colors.onSurface,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The button keeps a 48 dp minimum height and its own padding. The text column
                    // beside it takes the remaining width through its weight, so long result text
                    // wraps there instead of squeezing the button.
                    Button(
                        onClick = onPlayAgain,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("play_again_button"),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.playerAccent,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    ) {
                        Text(stringResource(R.string.action_play_again), fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}
