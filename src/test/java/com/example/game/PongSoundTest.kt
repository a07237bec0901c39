/*
 * Checks sound synthesis and playback. Each event's PCM samples are wrapped in a WAV with a
 * standard 44-byte header. PongSoundPlayer writes those files to the cache and loads them into a
 * SoundPool, and a clip whose load failed plays through an AudioTrack fallback. loadAllClips
 * stands in for the platform's load callbacks.
 */
package com.example.game

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.appContext
import com.example.clipFile
import com.example.field
import com.example.loadAllClips
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class PongSoundTest {
    @Test
    fun wavClipsCarryAMono16BitHeaderAndPeakAtTheTargetLevel() {
        for (event in PongSoundEvent.entries) {
            val samples = PongSoundSynthesizer.synthesizePcm16(event)
            // WAV fields are little-endian, so the buffer reads in that order.
            val wav = ByteBuffer.wrap(PongSoundSynthesizer.buildWavBytes(event)).order(ByteOrder.LITTLE_ENDIAN)
            fun tag(at: Int) = String(wav.array(), at, 4, Charsets.US_ASCII)
            assertEquals(44 + samples.size * 2, wav.capacity())
            assertEquals("RIFF", tag(0))
            // The RIFF size counts every byte after the first 8.
            assertEquals(wav.capacity() - 8, wav.getInt(4))
            assertEquals("WAVE", tag(8))
            assertEquals("fmt ", tag(12))
            assertEquals(16, wav.getInt(16))
            // Format 1 is PCM, followed by a channel count of one.
            assertEquals(1, wav.getShort(20).toInt())
            assertEquals(1, wav.getShort(22).toInt())
            assertEquals(44_100, wav.getInt(24))
            // The byte rate is 44,100 samples a second × 2 bytes for mono 16-bit, which gives
            // 88,200. The block align is 2.
            assertEquals(88_200, wav.getInt(28))
            assertEquals(2, wav.getShort(32).toInt())
            assertEquals(16, wav.getShort(34).toInt())
            assertEquals("data", tag(36))
            assertEquals(samples.size * 2, wav.getInt(40))
            // The data chunk holds the samples in order, straight after the header.
            assertArrayEquals(samples, ShortArray(samples.size) { wav.getShort(44 + it * 2) })
            // Each clip is scaled so that its loudest sample has this magnitude.
            assertEquals(27_500, samples.maxOf { abs(it.toInt()) })
        }
        assertEquals(3307, PongSoundSynthesizer.synthesizePcm16(PongSoundEvent.PADDLE_PLAYER).size)
        assertEquals(9393, PongSoundSynthesizer.synthesizePcm16(PongSoundEvent.POINT_PLAYER).size)
    }

    @Test
    fun clipsAreWrittenUnderTheCacheAndOnlyLoadedOnesPlayFromThePool() {
        val player = PongSoundPlayer(appContext)
        // Every load is reported done except WALL_BOUNCE, which is reported failed.
        val pool = shadowOf(loadAllClips(player) { it != PongSoundEvent.WALL_BOUNCE })
        for (event in PongSoundEvent.entries) {
            assertArrayEquals(PongSoundSynthesizer.buildWavBytes(event), clipFile(event).readBytes())
        }
        player.play(PongSoundEvent.PADDLE_AI)
        assertTrue(pool.wasPathPlayed(clipFile(PongSoundEvent.PADDLE_AI).absolutePath))
        // A clip whose load failed is played through the AudioTrack fallback instead.
        player.play(PongSoundEvent.WALL_BOUNCE)
        assertFalse(pool.wasPathPlayed(clipFile(PongSoundEvent.WALL_BOUNCE).absolutePath))
        // Once the first has run, another fallback keeps its track until the clip has had time to
        // play out.
        val executor: ExecutorService = field(player, "executor")
        // Waits on an empty task, which the test takes as the sign that the first fallback has
        // run.
        executor.submit {}.get()
        val start = System.nanoTime()
        player.play(PongSoundEvent.WALL_BOUNCE)
        executor.submit {}.get()
        // Clip length in ns is samples × 10^9 / 44,100. The Long literal keeps the product from
        // overflowing Int.
        val clipNanos = PongSoundSynthesizer.synthesizePcm16(PongSoundEvent.WALL_BOUNCE).size * 1_000_000_000L / 44_100
        // The second fallback's play was held for at least that long.
        assertTrue(System.nanoTime() - start >= clipNanos)
        player.release()
    }
}
