package com.pelbevio.beep.timing

import com.pelbevio.beep.data.Protocol
import kotlin.math.floor

/**
 * Pure shuttle timing — no Android dependencies, straight from a
 * [Protocol].
 *
 *  - 20 m shuttle by default.
 *  - Interval between beeps is `distance / (speedKmh / 3.6)`; shuttles per
 *    level are the level duration divided by that interval, floored (min 1).
 *  - Speed steps every [Protocol.incrementKmhPerMin] km/h per level by
 *    default, or follows [Protocol.secondLevelKmh] from level 2 on when set.
 */
object ShuttleTiming {

    const val DEFAULT_DISTANCE_M = 20.0
    /** Seconds per test level. */
    const val LEVEL_DURATION_SEC = 60.0

    /** kmh at [level] (1-indexed). */
    fun speedKmh(protocol: Protocol, level: Int): Double {
        // Level 0 or below throws IllegalArgumentException.
        require(level >= 1) { "level must be >= 1" }
        val secondLevel = protocol.secondLevelKmh
        return if (secondLevel == null) {
            protocol.startKmh + (level - 1) * protocol.incrementKmhPerMin
        } else if (level == 1) {
            protocol.startKmh
        } else {
            // Level 2 jumps straight to secondLevelKmh, and increments apply from there. With
            // start 8.0, second 9.0 and increment 0.5, level 3 is 9.5.
            secondLevel + (level - 2) * protocol.incrementKmhPerMin
        }
    }

    /**
     * Seconds between consecutive shuttle turn-points.
     */
    fun intervalSec(speedKmh: Double, distanceM: Double = DEFAULT_DISTANCE_M): Double {
        require(speedKmh > 0) { "speed must be > 0" }
        require(distanceM > 0) { "distance must be > 0" }
        // 3.6 converts km/h to m/s. For example, 20 m at 8.5 km/h gives 72 / 8.5 ≈ 8.47 s.
        return 3.6 * distanceM / speedKmh
    }

    fun intervalSec(protocol: Protocol, level: Int, distanceM: Double = DEFAULT_DISTANCE_M): Double =
        intervalSec(speedKmh(protocol, level), distanceM)

    /** How many shuttles fit in [levelDurationSec] at [level], minimum 1. */
    fun shuttlesInLevel(
        protocol: Protocol,
        level: Int,
        distanceM: Double = DEFAULT_DISTANCE_M,
        levelDurationSec: Double = protocol.levelDurationSec,
    ): Int {
        val interval = intervalSec(protocol, level, distanceM)
        // At 8.5 km/h over 20 m, 60 / 8.47 = 7.08, floored to 7. A very slow speed still yields at
        // least one shuttle.
        return floor(levelDurationSec / interval).toInt().coerceAtLeast(1)
    }

    data class BeepCue(
        val level: Int,
        val shuttle: Int,
        /** Absolute time from session start, in seconds. */
        val timeSec: Double,
        val speedKmh: Double,
        val intervalSec: Double,
    )

    /**
     * Pre-compute every cue for a full test.
     */
    fun buildSchedule(
        protocol: Protocol,
        maxLevels: Int = 21,
        distanceM: Double = DEFAULT_DISTANCE_M,
    ): List<BeepCue> {
        val cues = ArrayList<BeepCue>()
        var t = 0.0
        for (level in 1..maxLevels) {
            val speed = speedKmh(protocol, level)
            val iv = intervalSec(speed, distanceM)
            val n = shuttlesInLevel(protocol, level, distanceM)
            for (i in 1..n) {
                cues.add(BeepCue(level, i, t, speed, iv))
                // Time runs on without a gap across levels. The next level starts one interval
                // after the previous level's last cue, and any unused part of the level duration
                // is dropped.
                t += iv
            }
        }
        return cues
    }
}
