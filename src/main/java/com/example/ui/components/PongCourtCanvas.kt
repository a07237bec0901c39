/*
 * Draws a Pong court in Compose and turns touches on it into a horizontal paddle position.
 * PongCourtArena reads positions from PongUiState as fractions of the court and scales them by the
 * canvas size on every draw. It layers the background, both paddles, the impact ring, the ball
 * trail and the ball in that order, so later shapes cover earlier ones. A touch or drag becomes a
 * 0..1 fraction of the width, which is handed to onMovePaddle. The status picks the extras: the
 * trail only while PLAYING, no ball at MATCH_OVER, and a text pill over the canvas while SERVING
 * or PAUSED.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.game.PongEngine
import com.example.game.PongStatus
import com.example.game.PongUiState
import com.example.ui.theme.LocalPongColors
import com.example.ui.theme.ballCoreGold
import com.example.ui.theme.ballGlowGold
import com.example.ui.theme.paddleCyanGlow
import com.example.ui.theme.paddleMagentaGlow

/** Neon court arena with tap/drag paddle control. */
@Composable
fun PongCourtArena(
    uiState: PongUiState,
    onMovePaddle: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalPongColors.current
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the non-composable semantics block.
    val courtContentDescription = stringResource(R.string.cd_pong_court)
    // The pointerInput block below is keyed on Unit, so it is never restarted; reading through
    // this state lets it always call the newest onMovePaddle instead of the lambda captured first.
    val latestMove by rememberUpdatedState(onMovePaddle)
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .semantics { contentDescription = courtContentDescription }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // With requireUnconsumed = false, a down that another handler already consumed
                    // still starts a paddle drag.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Width is sampled once per gesture; the paddle position is a 0..1 fraction of it.
                    val widthPx = size.width.toFloat().coerceAtLeast(1f)
                    // Example: a tap at x = 270 on a 360 px wide court sends 0.75; touches outside
                    // the court are clamped to 0 or 1.
                    latestMove((down.position.x / widthPx).coerceIn(0f, 1f))
                    down.consume()
                    // Follows only the first pointer change of each event and stops when it is
                    // gone or lifted; awaitEachGesture then waits for the next down.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull() ?: break
                        if (!change.pressed) break
                        latestMove((change.position.x / widthPx).coerceIn(0f, 1f))
                        change.consume()
                    }
                }
            }
            .testTag("pong_court_arena"),
        shape = RoundedCornerShape(22.dp),
        color = colors.courtBottom,
        border = BorderStroke(1.5.dp, colors.borderSubtle),
        shadowElevation = 4.dp,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Paddles sit at 8.5% and 91.5% of the height, their half-widths are fractions of the
            // width set by the difficulty, and their half-heights never drop below 6.5 px and 7
            // px.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawNeonCourtBackground(courtTop = colors.courtTop, courtBottom = colors.courtBottom)
                // AI (top) paddle — magenta neon.
                drawNeonPaddle(
                    centerX = uiState.aiX * size.width,
                    centerY = size.height * PongEngine.AI_PADDLE_Y,
                    halfWidth = uiState.difficulty.aiPaddleHalfWidth * size.width,
                    halfHeight = (size.height * PongEngine.PADDLE_HALF_HEIGHT).coerceAtLeast(6.5f),
                    glowColor = paddleMagentaGlow,
                    coreColor = Color(0xFFFFD6E5),
                )
                // Player (bottom) paddle — cyan neon.
                drawNeonPaddle(
                    centerX = uiState.playerX * size.width,
                    centerY = size.height * PongEngine.PLAYER_PADDLE_Y,
                    halfWidth = uiState.difficulty.playerPaddleHalfWidth * size.width,
                    halfHeight = (size.height * PongEngine.PADDLE_HALF_HEIGHT).coerceAtLeast(7f),
                    glowColor = paddleCyanGlow,
                    coreColor = Color(0xFFD9FAFF),
                )
                // Hit-impact ring flash for the last paddle strike.
                if (uiState.impactFlash.alpha > 0.02f) {
                    val flashX = uiState.impactFlash.x * size.width
                    val flashY = uiState.impactFlash.y * size.height
                    // The ring grows as alpha fades. Example: alpha 1 gives 8 px; alpha 0.5 on a
                    // 400 px smaller side gives 8 + 0.5 × 400 × 0.14 = 36 px.
                    val ringRadius = 8f + (1f - uiState.impactFlash.alpha) * size.minDimension * 0.14f
                    // The colour matches the paddle that struck, so the ring reads as coming from
                    // that side.
                    val ringColor = if (uiState.impactFlash.isPlayerAccent) paddleCyanGlow else paddleMagentaGlow
                    drawCircle(
                        color = ringColor.copy(alpha = uiState.impactFlash.alpha * 0.72f),
                        radius = ringRadius,
                        center = Offset(flashX, flashY),
                        style = Stroke(width = 3.2f),
                    )
                }
                // Example: a 300 px smaller side gives 6.9 px, raised to the 7 px floor.
                val ballRadiusPx = (size.minDimension * PongEngine.BALL_RADIUS).coerceAtLeast(7f)
                // Motion trail, only while the rally is in play.
                if (uiState.ballTrail.isNotEmpty() && uiState.status == PongStatus.PLAYING) {
                    // Later list entries are drawn larger and more opaque. With 4 points, index 0
                    // gets fade 0.2 (alpha 0.072, radius 0.55r) and index 3 gets 0.8 (alpha 0.288,
                    // radius 0.85r). Since fade stays below 1, no trail dot reaches the full ball
                    // size.
                    uiState.ballTrail.forEachIndexed { index, (tx, ty) ->
                        val fade = (index + 1).toFloat() / (uiState.ballTrail.size + 1).toFloat()
                        drawCircle(
                            color = ballGlowGold.copy(alpha = 0.36f * fade),
                            radius = ballRadiusPx * (0.45f + 0.5f * fade),
                            center = Offset(tx * size.width, ty * size.height),
                        )
                    }
                }
                // The ball is still drawn while SERVING and PAUSED, so it stays visible under the
                // overlay pill.
                if (uiState.status != PongStatus.MATCH_OVER) {
                    val ballPixelX = uiState.ball.x * size.width
                    val ballPixelY = uiState.ball.y * size.height
                    // Soft halo: a radial gradient fading to transparent over 2.5 ball radii.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(ballGlowGold.copy(alpha = 0.65f), Color.Transparent),
                            center = Offset(ballPixelX, ballPixelY),
                            radius = ballRadiusPx * 2.5f,
                        ),
                        radius = ballRadiusPx * 2.5f,
                        center = Offset(ballPixelX, ballPixelY),
                    )
                    // Opaque ball body at the full radius.
                    drawCircle(
                        color = ballGlowGold,
                        radius = ballRadiusPx,
                        center = Offset(ballPixelX, ballPixelY),
                    )
                    // Brighter core shifted up-left by 14% of the radius to suggest a highlight.
                    drawCircle(
                        color = ballCoreGold,
                        radius = ballRadiusPx * 0.62f,
                        center = Offset(ballPixelX - ballRadiusPx * 0.14f, ballPixelY - ballRadiusPx * 0.14f),
                    )
                }
            }
            // Center status overlay for SERVING / PAUSED states.
            when (uiState.status) {
                // The pills are siblings drawn after the Canvas in the Box, so they sit above the
                // drawing; PLAYING and MATCH_OVER show no pill.
                PongStatus.SERVING -> StatusOverlayPill(
                    text = stringResource(R.string.status_serving),
                    accent = ballGlowGold,
                    modifier = Modifier.align(Alignment.Center),
                )
                PongStatus.PAUSED -> StatusOverlayPill(
                    text = stringResource(R.string.status_paused),
                    accent = paddleCyanGlow,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> Unit
            }
        }
    }
}

/**
 * A capsule label over the court: the 999 dp corner radius rounds the ends fully at any height,
 * and the 68% black fill keeps the accent text readable over the neon court.
 */
@Composable
private fun StatusOverlayPill(text: String, accent: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = Color.Black.copy(alpha = 0.68f),
        border = BorderStroke(1.5.dp, accent),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 7.dp),
            color = accent,
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.2.sp,
            ),
        )
    }
}

/**
 * Fills the whole canvas with a top-to-bottom gradient first, then adds translucent glow bands
 * over the top and bottom 11%, whose colours match the paddle at each end.
 */
private fun DrawScope.drawNeonCourtBackground(courtTop: Color, courtBottom: Color) {
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(courtTop, courtBottom),
        ),
    )
    // Glows along the top and bottom goal ends.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(paddleMagentaGlow.copy(alpha = 0.18f), Color.Transparent),
            startY = 0f,
            endY = size.height * 0.11f,
        ),
        size = Size(size.width, size.height * 0.11f),
    )
    // The band starts at 89% of the height so it ends at the bottom edge, and its gradient runs
    // transparent to coloured so the glow is strongest at the edge.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, paddleCyanGlow.copy(alpha = 0.18f)),
            startY = size.height * 0.89f,
            endY = size.height,
        ),
        topLeft = Offset(0f, size.height * 0.89f),
        size = Size(size.width, size.height * 0.11f),
    )
    // Center dashed line + center circle.
    val centerY = size.height / 2f
    // Dashes are 14 px on and 12 px off, spanning 5% to 95% of the width.
    drawLine(
        color = Color.White.copy(alpha = 0.22f),
        start = Offset(size.width * 0.05f, centerY),
        end = Offset(size.width * 0.95f, centerY),
        strokeWidth = 2.5f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 12f)),
    )
    // The circle radius, 14% of the smaller side, uses the same factor as the impact ring's
    // growth.
    drawCircle(
        color = Color.White.copy(alpha = 0.16f),
        radius = size.minDimension * 0.14f,
        center = Offset(size.width / 2f, centerY),
        style = Stroke(width = 2.5f),
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.25f),
        radius = 4.5f,
        center = Offset(size.width / 2f, centerY),
    )
    // Side rails.
    drawLine(
        color = Color.White.copy(alpha = 0.14f),
        start = Offset(2f, 0f),
        end = Offset(2f, size.height),
        strokeWidth = 3f,
    )
    // Inset 2 px with a 3 px stroke, each rail covers x from 0.5 to 3.5 px from its edge, so it
    // stays fully inside the canvas.
    drawLine(
        color = Color.White.copy(alpha = 0.14f),
        start = Offset(size.width - 2f, 0f),
        end = Offset(size.width - 2f, size.height),
        strokeWidth = 3f,
    )
}

/**
 * Stacks three rounded rectangles whose corner radius equals their half-height, which gives
 * semicircular ends. The glow adds 6 px on each side and 5 px above and below, and the core is 84%
 * of the width and 42% of the height. Example: half sizes 40 × 7 give a 92 × 24 glow, an 80 × 14
 * body and a 67.2 × 5.88 core.
 */
private fun DrawScope.drawNeonPaddle(
    centerX: Float,
    centerY: Float,
    halfWidth: Float,
    halfHeight: Float,
    glowColor: Color,
    coreColor: Color,
) {
    // Outer glow.
    drawRoundRect(
        color = glowColor.copy(alpha = 0.30f),
        topLeft = Offset(centerX - halfWidth - 6f, centerY - halfHeight - 5f),
        size = Size((halfWidth + 6f) * 2f, (halfHeight + 5f) * 2f),
        cornerRadius = CornerRadius(halfHeight + 5f, halfHeight + 5f),
    )
    // Solid neon body.
    drawRoundRect(
        color = glowColor,
        topLeft = Offset(centerX - halfWidth, centerY - halfHeight),
        size = Size(halfWidth * 2f, halfHeight * 2f),
        cornerRadius = CornerRadius(halfHeight, halfHeight),
    )
    // Bright core line.
    drawRoundRect(
        color = coreColor,
        topLeft = Offset(centerX - halfWidth * 0.84f, centerY - halfHeight * 0.42f),
        size = Size(halfWidth * 1.68f, halfHeight * 0.84f),
        cornerRadius = CornerRadius(halfHeight * 0.5f, halfHeight * 0.5f),
    )
}
