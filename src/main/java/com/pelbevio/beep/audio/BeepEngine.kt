package com.pelbevio.beep.audio

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelbevio.beep.data.Protocol
import com.pelbevio.beep.timing.ShuttleTiming
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Plays a protocol's beep track at the course distance, timed on the main looper.
 *
 * A start beep sounds at [start]; then each cue of [ShuttleTiming.buildSchedule] ends one interval
 * after its own time with a beep, and [onBeep] reports that cue's level, shuttle and speed as the
 * shuttle just completed. [onFinished] follows the last cue's beep. Both run on the main thread.
 */
class BeepEngine(
    protocol: Protocol,
    distanceM: Double,
    private val onBeep: (level: Int, shuttle: Int, kmh: Double) -> Unit,
    private val onFinished: () -> Unit,
    /** Read at every beep, so a change while running applies from the next beep. */
    @Volatile var volumeGain: Float,
    val sound: BeepSound,
) {
    private val schedule = ShuttleTiming.buildSchedule(protocol, distanceM = distanceM)
    private val handler = Handler(Looper.getMainLooper())
    private var startUptimeMs = 0L
    /** Index of the cue whose end beep is due next. */
    private var next = 0
    private var running = false

    /**
     * SHA-256 hex of the generated schedule (one line per cue) and the sound id: the
     * "generated_schedule_v1" hash that the evidence export carries.
     */
    val trackHash: String = run {
        val text = buildString {
            append("generated_schedule_v1\n")
            for (c in schedule) {
                append(String.format(Locale.ROOT, "%d,%d,%.4f,%.4f,%.4f\n", c.level, c.shuttle, c.timeSec, c.speedKmh, c.intervalSec))
            }
            append("sound=").append(sound.id)
        }
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val cue = schedule[next]
            BeepTonePlayer.play(sound, volumeGain)
            onBeep(cue.level, cue.shuttle, cue.speedKmh)
            next++
            // onBeep may have stopped the engine.
            if (!running) return
            if (next < schedule.size) {
                postEndOf(next)
            } else {
                running = false
                onFinished()
            }
        }
    }

    /** Times every beep from the start, so handler delays do not add up over the run. */
    private fun postEndOf(i: Int) {
        val c = schedule[i]
        handler.postAtTime(tick, startUptimeMs + ((c.timeSec + c.intervalSec) * 1000).roundToLong())
    }

    fun start() {
        if (running) return
        running = true
        next = 0
        startUptimeMs = SystemClock.uptimeMillis()
        BeepTonePlayer.play(sound, volumeGain)
        postEndOf(0)
    }

    /** Safe to call more than once, and before start. */
    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }
}
