package com.pelbevio.beep.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Plays one short beep: 16-bit mono PCM generated for the [BeepSound], loaded into a static
 * AudioTrack on the media stream. play() returns at once; the track is released on the main
 * looper once the beep is over.
 */
object BeepTonePlayer {

    private const val SAMPLE_RATE = 44_100
    /** Fade in and out, so a tone starts and stops without a click. */
    private const val FADE_MS = 5

    private val main = Handler(Looper.getMainLooper())
    private val pcmCache = ConcurrentHashMap<BeepSound, ByteArray>()

    /** [gain] is the track volume, 0 (silent) to 1. */
    fun play(sound: BeepSound, gain: Float) {
        val pcm = pcmCache.getOrPut(sound) { render(sound) }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size)
            .build()
        track.write(pcm, 0, pcm.size)
        track.setVolume(gain.coerceIn(0f, 1f))
        track.play()
        val durationMs = pcm.size / 2 * 1000L / SAMPLE_RATE
        main.postDelayed({ track.release() }, durationMs + 100)
    }

    /** Tone segments as (frequency Hz, length ms); frequency 0 is a silent gap. */
    private fun pattern(sound: BeepSound): List<Pair<Int, Int>> = when (sound) {
        BeepSound.CLASSIC -> listOf(1000 to 200)
        BeepSound.HIGH -> listOf(2500 to 250)
        BeepSound.DOUBLE -> listOf(1500 to 90, 0 to 60, 1500 to 90)
    }

    /** Little-endian 16-bit samples at 80 % of full scale. */
    private fun render(sound: BeepSound): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        for ((hz, ms) in pattern(sound)) {
            val n = SAMPLE_RATE * ms / 1000
            val fade = SAMPLE_RATE * FADE_MS / 1000
            for (i in 0 until n) {
                val env = min(1.0, min(i, n - 1 - i).toDouble() / fade)
                val v = if (hz == 0) 0.0 else 0.8 * env * sin(2 * PI * hz * i / SAMPLE_RATE)
                val s = (v * Short.MAX_VALUE).toInt()
                out.write(s and 0xFF)
                out.write((s shr 8) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
