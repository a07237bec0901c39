/*
 * Produces game sounds without bundled assets. At construction, a background task synthesizes a
 * WAV file for every PongSoundEvent into the cache directory and loads it into a SoundPool. play
 * uses the pool once a clip has both an id and a successful load callback. Otherwise, it queues a
 * one-off AudioTrack that streams freshly synthesized PCM. All file and fallback work runs on a
 * single executor. release() must be called when the player is done; after it, every call does
 * nothing.
 */
package com.example.game

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.SoundPool
import java.io.FileOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Plays short synthesized WAV samples via [SoundPool], with [AudioTrack] PCM fallback.
 */
class PongSoundPlayer(context: Context) {

    private val appContext = context.applicationContext
    /**
     * WAV generation and every fallback playback run here one at a time, in the order they were
     * submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val soundPool: SoundPool
    /**
     * The executor fills soundIds and the load callback fills loadedIds, while play reads both
     * from the caller's thread, so both use concurrent structures.
     */
    private val soundIds = ConcurrentHashMap<PongSoundEvent, Int>()
    private val loadedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * Checked by the init task, by play and by each fallback task, so work queued before release()
     * stops early.
     */
    @Volatile
    private var released = false

    init {
        soundPool = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        // Status 0 marks a successful load; failed samples never enter loadedIds, so those events
        // keep using the fallback.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                loadedIds.add(sampleId)
            }
        }
        executor.execute {
            if (released) return@execute
            try {
                // The clips are regenerated and overwritten each time a player is constructed.
                val dir = File(appContext.cacheDir, "pong_sfx")
                dir.mkdirs()
                for (event in PongSoundEvent.entries) {
                    if (released) return@execute
                    val f = File(dir, "${event.name.lowercase()}.wav")
                    val bytes = PongSoundSynthesizer.buildWavBytes(event)
                    FileOutputStream(f).use { out -> out.write(bytes) }
                    // load returns 0 on failure, and then that event gets no id, so every play of
                    // it uses the AudioTrack path.
                    val id = soundPool.load(f.absolutePath, 1)
                    if (id != 0) {
                        soundIds[event] = id
                    }
                }
            } catch (_: Throwable) {
                // Non-fatal: SoundPool load failures fall back to AudioTrack per play
            }
        }
    }

    fun play(event: PongSoundEvent) {
        if (released) return
        val id = soundIds[event]
        // Until loading finishes, or when the pool returns stream 0, play falls through to the
        // fallback below.
        if (id != null && loadedIds.contains(id)) {
            val stream = soundPool.play(
                id,
                /* leftVolume */ 1f,
                /* rightVolume */ 1f,
                /* priority */ 1,
                /* loop */ 0,
                /* rate */ 1f,
            )
            if (stream != 0) return
        }
        executor.execute {
            if (!released) playFallbackAudioTrack(event)
        }
    }

    private fun playFallbackAudioTrack(event: PongSoundEvent) {
        try {
            val pcm = PongSoundSynthesizer.synthesizePcm16(event)
            val minBuffer = AudioTrack.getMinBufferSize(
                PongSoundSynthesizer.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // The buffer is the larger of the platform minimum and twice the sample count, so a
            // 16-bit clip fits whole.
            val bufferSize = maxOf(minBuffer, pcm.size * 2)
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(PongSoundSynthesizer.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // Playing before writing lets streaming start as data arrives. Release drops audio that
            // is still buffered, so the track is kept until its head has passed the clip, or for
            // the clip's length and a margin at most. The finally block stops and releases the
            // track even if write throws, so each fallback frees its track.
            try {
                track.play()
                track.write(pcm, 0, pcm.size)
                val waitUntil = System.nanoTime() + (pcm.size * 1000L / PongSoundSynthesizer.SAMPLE_RATE + 250) * 1_000_000
                while (track.playbackHeadPosition < pcm.size && System.nanoTime() < waitUntil) {
                    Thread.sleep(10)
                }
            } finally {
                try {
                    track.stop()
                } catch (_: Throwable) {
                }
                try {
                    track.release()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
            // Ignore fallback playback failures
        }
    }

    /**
     * released is set first so queued tasks skip their work. shutdownNow then interrupts the
     * running task and drops any pending ones, and the player cannot be restarted.
     */
    fun release() {
        released = true
        try {
            soundPool.release()
        } catch (_: Throwable) {
        }
        try {
            executor.shutdownNow()
        } catch (_: Throwable) {
        }
    }
}
