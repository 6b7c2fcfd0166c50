package com.pelbevio.beep.ar.optiona

import java.util.Locale
import kotlin.math.abs

/**
 * Start-zero display snap and re-zero offset, as plain functions.
 *
 * The snap affects the displayed value only.
 */
object StartZero {
    /** Distances within this tolerance of the start are shown as 0. */
    const val TOLERANCE_M: Double = 0.05

    /**
     * The display-snap. Inside the tolerance -> 0; outside it the value is returned untouched.
     */
    fun snap(distanceM: Double, toleranceM: Double = TOLERANCE_M): Double =
        if (abs(distanceM) <= toleranceM) 0.0 else distanceM

    /** The wheel's text, to 2 decimals; a snapped value (including -0.0) reads as "0.00". */
    fun format(distanceM: Double, toleranceM: Double = TOLERANCE_M): String {
        // Snap first, so 0.04 shows 0.00 while 0.06 shows 0.06.
        val shown = snap(distanceM, toleranceM)
        // Locale.ROOT keeps a dot separator in every locale, and comparing with 0.0 also matches
        // -0.0, so "-0.00" never appears.
        return "%.2f".format(Locale.ROOT, if (shown == 0.0) 0.0 else shown)
    }

    /**
     * Re-anchors the start to the current camera pose in x and z only, keeping the old y.
     *
     * [oldStart] and the result are `[x, y, z]`.
     */
    fun reZero(oldStart: DoubleArray, cameraX: Double, cameraZ: Double): DoubleArray =
        doubleArrayOf(cameraX, oldStart[1], cameraZ)
}
