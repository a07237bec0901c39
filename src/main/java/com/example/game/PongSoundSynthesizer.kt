/*
 * Turns each PongSoundEvent into a short mono clip, either a pitch-gliding blip or a staggered
 * arpeggio of decaying notes, computed first as unscaled doubles. synthesizePcm16 picks the recipe
 * and passes the buffer to normalizeToPcm16, which scales the loudest sample to a fixed peak and
 * converts to 16-bit. buildWavBytes wraps those samples in a 44-byte RIFF/WAVE header. Nothing is
 * cached between calls.
 */
package com.example.game

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

object PongSoundSynthesizer {

    const val SAMPLE_RATE = 44_100
    /**
     * Peak output level, about 84% of Short.MAX_VALUE, so normalized clips keep headroom below
     * clipping.
     */
    private const val TARGET_PEAK = 27_500.0
    private const val TWO_PI = 2.0 * PI

    fun synthesizePcm16(event: PongSoundEvent): ShortArray {
        // The when is an expression over the enum, so it must stay exhaustive: a new event won't
        // compile without a recipe here.
        val raw: DoubleArray = when (event) {
            PongSoundEvent.PADDLE_PLAYER ->
                buildSynthBlip(
                    durationMs = 75, startFreq = 620.0, endFreq = 780.0,
                    decay = 20.0, overtone = 0.25,
                )
            PongSoundEvent.PADDLE_AI ->
                buildSynthBlip(
                    durationMs = 75, startFreq = 460.0, endFreq = 390.0,
                    decay = 20.0, overtone = 0.28,
                )
            PongSoundEvent.WALL_BOUNCE ->
                buildSynthBlip(
                    durationMs = 45, startFreq = 310.0, endFreq = 260.0,
                    decay = 34.0, overtone = 0.18,
                )
            PongSoundEvent.POINT_PLAYER ->
                buildArpeggio(
                    notesHz = doubleArrayOf(587.33, 880.0), noteDurationMs = 115,
                    stepOffsetMs = 68, decay = 9.0,
                )
            PongSoundEvent.POINT_AI ->
                buildArpeggio(
                    notesHz = doubleArrayOf(349.23, 246.94), noteDurationMs = 125,
                    stepOffsetMs = 75, decay = 9.0,
                )
            PongSoundEvent.MATCH_WIN ->
                buildArpeggio(
                    notesHz = doubleArrayOf(523.25, 659.25, 783.99, 1046.50, 1318.51),
                    noteDurationMs = 155, stepOffsetMs = 75, decay = 5.8,
                )
            PongSoundEvent.MATCH_LOSE ->
                buildArpeggio(
                    notesHz = doubleArrayOf(440.0, 392.0, 329.63, 261.63),
                    noteDurationMs = 145, stepOffsetMs = 95, decay = 7.2,
                )
            PongSoundEvent.SOUND_ON_CHIME ->
                buildArpeggio(
                    notesHz = doubleArrayOf(659.25, 987.77), noteDurationMs = 95,
                    stepOffsetMs = 58, decay = 10.0,
                )
        }
        return normalizeToPcm16(raw)
    }

    @Throws(IOException::class)
    fun buildWavBytes(event: PongSoundEvent): ByteArray {
        val samples = synthesizePcm16(event)
        val dataSize = samples.size * 2
        val byteRate = SAMPLE_RATE * 2
        val out = ByteArrayOutputStream(dataSize + 44)

        out.write("RIFF".toByteArray(Charsets.US_ASCII))
        // RIFF chunk size is the file length minus the 8-byte RIFF header: 36 remaining header
        // bytes plus the data.
        writeIntLE(out, dataSize + 36)
        out.write("WAVE".toByteArray(Charsets.US_ASCII))
        out.write("fmt ".toByteArray(Charsets.US_ASCII))
        writeIntLE(out, 16)
        writeShortLE(out, 1)        // PCM
        writeShortLE(out, 1)        // mono
        writeIntLE(out, SAMPLE_RATE)
        writeIntLE(out, byteRate)
        writeShortLE(out, 2)        // block align
        writeShortLE(out, 16)       // bits per sample
        out.write("data".toByteArray(Charsets.US_ASCII))
        writeIntLE(out, dataSize)
        for (sample in samples) writeShortLE(out, sample.toInt())
        return out.toByteArray()
    }

    private fun buildSynthBlip(
        durationMs: Int, startFreq: Double, endFreq: Double,
        decay: Double, overtone: Double,
    ): DoubleArray {
        // Integer division truncates: 75 ms gives 3307500 / 1000 = 3307 samples.
        val totalSamples = SAMPLE_RATE * durationMs / 1000
        val buffer = DoubleArray(totalSamples)
        var phase = 0.0
        for (i in 0 until totalSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            // Runs from 0 at the first sample to 1 at the last; maxOf keeps a one-sample clip from
            // dividing by zero.
            val progress = i.toDouble() / maxOf(1, totalSamples - 1)
            val freq = startFreq + (endFreq - startFreq) * progress
            // Phase is accumulated rather than computed as freq * t, because freq changes every
            // sample and freq * t would jump instead of glide.
            phase += TWO_PI * freq / SAMPLE_RATE

            // ~3ms click-free attack to kill the hard speaker pop at t=0.
            val attack = (i / 132.3).coerceIn(0.0, 1.0)
            // For decay 20 the level falls to about 22% by the end of a 75 ms blip, since exp(-20
            // * 0.075) ≈ 0.223.
            val env = exp(-decay * t) * attack

            val tone = sin(phase) + overtone * sin(2.0 * phase)
            buffer[i] = tone * env
        }
        return buffer
    }

    private fun buildArpeggio(
        notesHz: DoubleArray, noteDurationMs: Int, stepOffsetMs: Int,
        decay: Double,
    ): DoubleArray {
        // Covers every note onset plus one full note and a 30 ms tail; POINT_PLAYER gives (68 +
        // 115 + 30) ms = 9393 samples.
        val totalSamples =
            (((notesHz.size - 1) * stepOffsetMs + noteDurationMs + 30) * SAMPLE_RATE) / 1000
        val noteSamples = noteDurationMs * SAMPLE_RATE / 1000
        // Onset spacing in samples; notes overlap when stepOffsetMs is shorter than
        // noteDurationMs, e.g. 2998 versus 5071 samples for POINT_PLAYER.
        val stepSamples = SAMPLE_RATE * stepOffsetMs / 1000
        val buffer = DoubleArray(totalSamples)

        notesHz.forEachIndexed { noteIndex, noteHz ->
            val noteStart = noteIndex * stepSamples
            for (k in 0 until noteSamples) {
                val index = noteStart + k
                if (index >= totalSamples) break

                // Time restarts at each note onset, so every note gets its own attack and decay.
                val t = k.toDouble() / SAMPLE_RATE
                // ~5ms click-free attack per note.
                val attack = (k / 220.5).coerceIn(0.0, 1.0)
                val env = exp(-decay * t) * attack

                // warm additive tone: fundamental + soft 2nd + 3rd harmonic.
                val tone = sin(noteHz * TWO_PI * t) +
                        0.30 * sin(2.0 * noteHz * TWO_PI * t) +
                        0.12 * sin(3.0 * noteHz * TWO_PI * t)

                // Overlapping notes are summed, so the raw peak can exceed 1; normalizeToPcm16
                // rescales it afterwards.
                buffer[index] = buffer[index] + env * tone
            }
        }
        return buffer
    }

    /**
     * Finds the largest absolute sample, then scales every sample so that peak maps to
     * TARGET_PEAK.
     */
    private fun normalizeToPcm16(raw: DoubleArray): ShortArray {
        var maxAbs = 0.0
        for (v in raw) {
            val a = abs(v)
            if (a > maxAbs) maxAbs = a
        }
        // A near-silent or empty buffer keeps scale 1 instead of dividing by almost zero; a peak
        // of 1.25 gives scale 22000.
        val scale = if (maxAbs > 1e-6) TARGET_PEAK / maxAbs else 1.0
        val samples = ShortArray(raw.size)
        for (i in raw.indices) {
            val v = (raw[i] * scale).roundToInt()
            samples[i] = v.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return samples
    }

    /**
     * Writes the lowest byte first, as WAV fields are little-endian.
     */
    private fun writeIntLE(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write((value ushr 8) and 0xFF)
        out.write((value ushr 16) and 0xFF)
        out.write((value ushr 24) and 0xFF)
    }

    /**
     * Only the low 16 bits are kept, so a negative sample such as -1 becomes bytes 0xFF 0xFF in
     * two's complement.
     */
    private fun writeShortLE(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write((value ushr 8) and 0xFF)
    }
}
