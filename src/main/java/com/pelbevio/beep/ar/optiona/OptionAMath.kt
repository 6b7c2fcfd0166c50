package com.pelbevio.beep.ar.optiona

import kotlin.math.abs
import kotlin.math.sqrt

object OptionAMath {

    /** Course target used in Option A's tape check. */
    const val TARGET_COURSE_M = 20.0

    /**
     * Sanity bar: ±0.2 m absolute, not distance-scaled.
     */
    const val DEFAULT_MAX_ABS_ERROR_M = 0.2

    /** Advisory live-distance window for a 20 m course. */
    const val NEAR_TWENTY_WINDOW_M = 0.5

    /** Tracking-loss timeout. */
    const val TRACKING_LOSS_TIMEOUT_MS = 1_500L

    fun distance(ax: Double, ay: Double, az: Double, bx: Double, by: Double, bz: Double): Double {
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * Requires at least three components; extra elements are ignored. Floats are widened to double
     * before subtracting.
     */
    fun distance(a: FloatArray, b: FloatArray): Double {
        require(a.size >= 3 && b.size >= 3)
        return distance(a[0].toDouble(), a[1].toDouble(), a[2].toDouble(), b[0].toDouble(), b[1].toDouble(), b[2].toDouble())
    }

    /**
     * Percent error versus tape. For example, AR 20.32 m vs tape 20.05 m ≈ 1.347 %.
     * Returns NaN when the tape length is not positive.
     */
    fun percentError(arMetres: Double, tapeMetres: Double): Double {
        // A non-positive tape length would divide by zero or flip the sign, so NaN marks the
        // result as unusable.
        if (tapeMetres <= 0.0) return Double.NaN
        return abs(arMetres - tapeMetres) * 100.0 / tapeMetres
    }

    /**
     * Passes when |AR − tape| ≤ [maxAbsError]. Default ±0.2 m.
     */
    fun withinPassBar(arMetres: Double, tapeMetres: Double, maxAbsError: Double = DEFAULT_MAX_ABS_ERROR_M): Boolean {
        // Inclusive, symmetric bound. With the 0.2 m default, 20.15 vs 20.0 passes and 20.25
        // fails.
        return abs(arMetres - tapeMetres) <= maxAbsError
    }

    /** Target cue: show when |liveDist − target| ≤ [window]. */
    fun nearTwentyCue(liveDist: Double, target: Double = TARGET_COURSE_M, window: Double = NEAR_TWENTY_WINDOW_M): Boolean {
        // Inclusive; with defaults the cue shows for 19.5–20.5 m.
        return abs(liveDist - target) <= window
    }

    /**
     * True once the live AR distance has reached the course target, less the [passBar]
     * tolerance. Advisory cue only.
     */
    fun reachedTwentyMarkerCue(
        liveDist: Double,
        target: Double = TARGET_COURSE_M,
        passBar: Double = DEFAULT_MAX_ABS_ERROR_M,
    ): Boolean {
        // Has a lower bound only, so with defaults it becomes true at 19.8 m and stays true past
        // 20 m.
        return liveDist >= target - passBar
    }
}
