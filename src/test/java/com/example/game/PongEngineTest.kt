/*
 * Unit tests of PongEngine's step and serve functions on MEDIUM, with no Android and no looper.
 * Each case places a PongBall just before a wall, paddle or edge, runs one step, and checks the
 * event, the new ball and the AI's position.
 */
package com.example.game

import com.example.game.PongEngine.AI_PADDLE_Y
import com.example.game.PongEngine.BALL_RADIUS
import com.example.game.PongEngine.PLAYER_PADDLE_Y
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.random.Random

class PongEngineTest {
    private val medium = PongDifficulty.MEDIUM

    /**
     * By default both paddles sit at the centre and one 16 ms frame is stepped.
     */
    private fun step(ball: PongBall, playerX: Float = 0.5f, aiX: Float = 0.5f, dt: Float = 0.016f) =
        PongEngine.step(ball, playerX, aiX, medium, dt)

    @Test
    fun wallsKeepTheBallInsideAndSendItBack() {
        // At 0.03 moving left at speed 1, one frame takes the ball into the wall. It is placed at
        // BALL_RADIUS with vx turned positive.
        val left = step(PongBall(x = 0.03f, y = 0.5f, vx = -1f, vy = 0.2f))
        assertEquals(PongStepEvent.WALL_BOUNCE, left.event)
        assertEquals(BALL_RADIUS, left.ball.x)
        assertTrue(left.ball.vx > 0f)
        val right = step(PongBall(x = 0.97f, y = 0.5f, vx = 1f, vy = 0.2f))
        assertEquals(1f - BALL_RADIUS, right.ball.x)
        assertTrue(right.ball.vx < 0f)
        // A ball still touching the wall but already leaving it keeps its direction.
        assertTrue(step(PongBall(x = 0.01f, y = 0.5f, vx = 0.5f, vy = 0.2f)).ball.vx > 0f)
    }

    @Test
    fun paddleHitsTurnTheBallWithAnAngleFromTheOffsetAndSpeedItUpToTheCap() {
        // The ball starts 0.03 above the player's paddle line, falling straight down.
        val falling = PongBall(x = 0.5f, y = PLAYER_PADDLE_Y - 0.03f, vx = 0f, vy = 0.84f, speed = 0.84f)
        val centre = step(falling)
        assertEquals(PongStepEvent.PLAYER_HIT, centre.event)
        assertEquals(0f, centre.ball.vx, 1e-6f)
        // A centre hit sends the ball straight back up, one speed boost faster.
        assertEquals(-(0.84f + medium.speedBoostPerHit), centre.ball.vy, 1e-5f)
        assertEquals(PLAYER_PADDLE_Y - 0.018f, centre.impactY)

        val offset = step(falling.copy(x = 0.5f + medium.playerPaddleHalfWidth / 2f)).ball
        // A hit half way from the paddle's centre to its end leaves at half this angle from
        // vertical.
        assertEquals(0.9773844f / 2f, atan2(offset.vx, -offset.vy), 1e-4f)
        // A speed near the cap, plus the boost, is clamped to maxBallSpeed.
        assertEquals(medium.maxBallSpeed, step(falling.copy(speed = 1.43f)).ball.speed)

        val rising = PongBall(x = 0.4f, y = AI_PADDLE_Y + 0.03f, vx = 0f, vy = -0.84f, speed = 0.84f)
        val ai = step(rising, aiX = 0.4f)
        assertEquals(PongStepEvent.AI_HIT, ai.event)
        assertTrue(ai.ball.vy > 0f)
    }

    @Test
    fun aHitCountsOnlyWhileTheBallMovesTowardThatPaddle() {
        val leavingPlayer = PongBall(x = 0.5f, y = PLAYER_PADDLE_Y - 0.03f, vx = 0f, vy = -0.84f)
        // A ball rising away from the player's paddle, or falling away from the AI's, passes with
        // no hit.
        assertEquals(PongStepEvent.NONE, step(leavingPlayer).event)
        val leavingAi = PongBall(x = 0.5f, y = AI_PADDLE_Y + 0.03f, vx = 0f, vy = 0.84f)
        assertEquals(PongStepEvent.NONE, step(leavingAi).event)
    }

    @Test
    fun theAiHoldsInsideItsDeadzoneAndOtherwiseMovesAtItsSpeed() {
        val rising = PongBall(x = 0.52f, y = 0.5f, vx = 0f, vy = -0.5f)
        // The ball is 0.02 from the AI's x, inside its deadzone, so the AI stays put.
        assertEquals(0.5f, step(rising).aiX)
        // Farther away, the AI moves aiSpeed × 0.016 in one frame.
        assertEquals(0.5f + medium.aiSpeed * 0.016f, step(rising.copy(x = 0.9f)).aiX, 1e-6f)
        // A ball moving away sends the AI back toward the centre.
        assertEquals(0.7f - medium.aiSpeed * 0.016f, step(rising.copy(x = 0.9f, vy = 0.5f), aiX = 0.7f).aiX, 1e-6f)
    }

    @Test
    fun aBallPastAnEdgeIsAPointForTheOtherSide() {
        // The paddle on the scoring side sits at 0.9 or 0.1, so nothing returns a ball that is
        // already past the edge.
        assertEquals(PongStepEvent.PLAYER_SCORED, step(PongBall(x = 0.1f, y = -0.02f, vx = 0f, vy = -1f), aiX = 0.9f).event)
        assertEquals(PongStepEvent.AI_SCORED, step(PongBall(x = 0.9f, y = 1.02f, vx = 0f, vy = 1f), playerX = 0.1f).event)
    }

    @Test
    fun theFrameTimeIsClampedToOneToFortyMilliseconds() {
        val ball = PongBall(x = 0.5f, y = 0.5f, vx = 0f, vy = 0.5f)
        // dt 1 is clamped to 0.04, so y moves 0.5 × 0.04 = 0.02 to 0.52. dt 0 becomes 0.001, a
        // move of 0.0005.
        assertEquals(0.5f + 0.5f * 0.04f, step(ball, dt = 1f).ball.y, 1e-6f)
        assertEquals(0.5f + 0.5f * 0.001f, step(ball, dt = 0f).ball.y, 1e-6f)
    }

    @Test
    fun servesLeaveTheCentreWithinTwentyTwoDegreesOfVertical() {
        // A fixed seed repeats the same 200 serves on every run. They alternate direction, and
        // each leaves at the base speed.
        val random = Random(7)
        repeat(200) {
            val towardPlayer = it % 2 == 0
            val ball = PongEngine.createServeBall(medium, towardPlayer, random)
            assertEquals(towardPlayer, ball.vy > 0f)
            assertEquals(medium.baseBallSpeed, hypot(ball.vx, ball.vy), 1e-5f)
            assertTrue(atan2(abs(ball.vx), abs(ball.vy)) <= 22f * PI.toFloat() / 180f + 1e-6f)
        }
    }
}
