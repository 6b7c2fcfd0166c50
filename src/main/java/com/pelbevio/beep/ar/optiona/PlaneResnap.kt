package com.pelbevio.beep.ar.optiona

import kotlin.math.abs

/**
 * Snaps the Y of a saved `[x, y, z]` pose onto the detected plane Y.
 *
 * A plane more than [maxJumpM] away from the saved Y is ignored and the
 * saved pose is returned unchanged (as a copy).
 */
object PlaneResnap {
    fun resnap(
        saved: DoubleArray,
        planeY: Double?,
        maxJumpM: Double = 0.5,
    ): DoubleArray {
        // A jump of exactly maxJumpM still snaps: saved y 1.0 with plane 1.5 gives y 1.5 by
        // default.
        if (planeY != null && !(abs(planeY - saved[1]) > maxJumpM)) {
            return doubleArrayOf(saved[0], planeY, saved[2])
        }
        return saved.copyOf()
    }
}
