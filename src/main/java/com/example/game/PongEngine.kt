/*
 * Runs the Pong physics as pure functions over a 0..1 field, with the AI paddle near the top at y
 * 0.085 and the player paddle near the bottom at y 0.915. createServeBall starts each rally from
 * the centre. step is called once per frame with the current ball, both paddle x positions and the
 * elapsed time. It returns a new ball, the moved AI paddle, one event and a flash point. Callers
 * feed the returned ball and aiX back into the next step, and react to the event.
 */
package com.example.game

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

object PongEngine {
    const val WINNING_SCORE = 7
    const val PADDLE_HALF_HEIGHT = 0.018f
    const val BALL_RADIUS = 0.023f
    const val PLAYER_PADDLE_Y = 0.915f
    const val AI_PADDLE_Y = 0.085f

    /**
     * Largest deflection from vertical after a paddle hit, reached when the ball meets a paddle
     * edge.
     */
    private const val MAX_BOUNCE_ANGLE_RAD = 0.9773844f

    fun createServeBall(
        difficulty: PongDifficulty,
        serveTowardPlayer: Boolean,
        random: Random = Random.Default,
    ): PongBall {
        // Serve angle falls in [-22, 22) degrees from vertical, because nextFloat in [0, 1) times
        // 44, minus 22, gives that range.
        val angleDegrees = random.nextFloat() * 44f - 22f
        val angleRadians = (angleDegrees * PI / 180.0).toFloat()
        val speed = difficulty.baseBallSpeed
        val vx = sin(angleRadians) * speed
        // Cosine keeps the vertical part dominant, and a positive vy moves the ball down toward
        // the player paddle at the larger y.
        val vy = cos(angleRadians) * speed * if (serveTowardPlayer) 1f else -1f
        return PongBall(
            x = 0.5f,
            y = 0.5f,
            vx = vx,
            vy = vy,
            speed = speed,
        )
    }

    fun clampPaddleX(x: Float, halfWidth: Float): Float {
        // Keeps each paddle edge at least 0.015 inside the walls; for example, a half-width of
        // 0.128 allows x from 0.143 to 0.857.
        val margin = 0.015f
        return x.coerceIn(halfWidth + margin, 1f - halfWidth - margin)
    }

    /** Advances the ball and AI paddle by one frame (dt clamped to 1–40 ms). */
    fun step(
        ball: PongBall,
        playerX: Float,
        aiX: Float,
        difficulty: PongDifficulty,
        dtSeconds: Float,
    ): PongStepResult {
        // At PRO's top speed of 1.68, a 40 ms step moves at most 0.067. That is less than the
        // 0.082 band the hit tests accept (0.036 of paddle plus a 0.046 ball diameter), so one
        // step cannot jump past a paddle.
        val dt = dtSeconds.coerceIn(0.001f, 0.04f)
        // The AI chases the ball's x only while the ball moves toward it (negative vy); otherwise
        // it drifts back to the centre.
        val aiTarget = if (ball.vy < 0f) ball.x else 0.5f
        val diff = aiTarget - aiX
        // Within the deadzone the AI holds still. Beyond it, the AI moves at most aiSpeed times
        // dt, so MEDIUM at 16 ms moves at most 0.0118.
        val nextAiX = if (abs(diff) > difficulty.aiDeadzone) {
            val maxMove = difficulty.aiSpeed * dt
            val delta = diff.coerceIn(-maxMove, maxMove)
            clampPaddleX(aiX + delta, difficulty.aiPaddleHalfWidth)
        } else {
            aiX
        }

        var nx = ball.x + ball.vx * dt
        var ny = ball.y + ball.vy * dt
        var nvx = ball.vx
        var nvy = ball.vy
        var nextSpeed = ball.speed

        var event = PongStepEvent.NONE
        // With no collision, the flash point is simply the ball's new position.
        var impactFlashX = nx
        var impactFlashY = ny

        // Walls set the sign of vx instead of negating it, so a ball that still overlaps a wall on
        // the next frame is not flipped back into it.
        if (nx <= BALL_RADIUS) {
            nx = BALL_RADIUS
            nvx = abs(nvx)
            event = PongStepEvent.WALL_BOUNCE
            impactFlashX = nx
            impactFlashY = ny
        } else if (nx >= 1f - BALL_RADIUS) {
            nx = 1f - BALL_RADIUS
            nvx = -abs(nvx)
            event = PongStepEvent.WALL_BOUNCE
            impactFlashX = nx
            impactFlashY = ny
        }

        val playerTop = PLAYER_PADDLE_Y - PADDLE_HALF_HEIGHT
        val playerBottom = PLAYER_PADDLE_Y + PADDLE_HALF_HEIGHT
        // A hit counts only while the ball moves down, so a ball already sent back up cannot be
        // hit twice. The x tolerance adds 85% of the ball radius to the paddle half-width.
        if (nvy > 0f &&
            ny + BALL_RADIUS >= playerTop &&
            ny - BALL_RADIUS <= playerBottom &&
            abs(nx - playerX) <= difficulty.playerPaddleHalfWidth + BALL_RADIUS * 0.85f
        ) {
            // The distance from the paddle centre sets the exit angle. A centre hit goes straight
            // up, and an offset of 0.5 leaves at half the maximum angle.
            val offset = ((nx - playerX) / difficulty.playerPaddleHalfWidth).coerceIn(-1f, 1f)
            val angle = offset * MAX_BOUNCE_ANGLE_RAD
            // Each hit adds speedBoostPerHit up to maxBallSpeed. On MEDIUM, 0.84 plus 12 boosts
            // gives 1.416, so the 13th hit reaches the 1.44 cap.
            nextSpeed = (nextSpeed + difficulty.speedBoostPerHit).coerceAtMost(difficulty.maxBallSpeed)
            nvx = sin(angle) * nextSpeed
            nvy = -cos(angle) * nextSpeed
            // Moving the ball just clear of the paddle keeps the next step from detecting the same
            // contact.
            ny = playerTop - BALL_RADIUS - 0.002f
            event = PongStepEvent.PLAYER_HIT
            impactFlashX = nx
            impactFlashY = playerTop
        }

        val aiTop = AI_PADDLE_Y - PADDLE_HALF_HEIGHT
        val aiBottom = AI_PADDLE_Y + PADDLE_HALF_HEIGHT
        // Mirrors the player test for the top paddle, using the AI position already moved this
        // frame.
        if (nvy < 0f &&
            ny - BALL_RADIUS <= aiBottom &&
            ny + BALL_RADIUS >= aiTop &&
            abs(nx - nextAiX) <= difficulty.aiPaddleHalfWidth + BALL_RADIUS * 0.85f
        ) {
            val offset = ((nx - nextAiX) / difficulty.aiPaddleHalfWidth).coerceIn(-1f, 1f)
            val angle = offset * MAX_BOUNCE_ANGLE_RAD
            nextSpeed = (nextSpeed + difficulty.speedBoostPerHit).coerceAtMost(difficulty.maxBallSpeed)
            nvx = sin(angle) * nextSpeed
            nvy = cos(angle) * nextSpeed
            ny = aiBottom + BALL_RADIUS + 0.002f
            event = PongStepEvent.AI_HIT
            impactFlashX = nx
            impactFlashY = aiBottom
        }

        // A score replaces any wall or hit event from this frame. A ball leaving past the top
        // edge, behind the AI, is a point for the player.
        if (ny < -BALL_RADIUS) {
            event = PongStepEvent.PLAYER_SCORED
        } else if (ny > 1f + BALL_RADIUS) {
            event = PongStepEvent.AI_SCORED
        }

        return PongStepResult(
            ball = PongBall(nx, ny, nvx, nvy, nextSpeed),
            aiX = nextAiX,
            event = event,
            impactX = impactFlashX,
            impactY = impactFlashY,
        )
    }
}
