package com.pelbevio.beep.ar.optiona

import kotlin.math.abs
import kotlin.math.max

/**
 * Cross-checks the AR horizontal distance between the two end reference points
 * against the length entered in SETUP (the tape-measured length).
 *
 * The pass bar defaults to |diff| <= max(0.05, 0.01 * target).
 */
object EndLineCheck {

    data class Result(
        val arDistanceM: Double,
        val targetM: Double,
        /** ar - target (positive = AR longer than the tape). */
        val differenceM: Double,
        /** target/ar (1.0 = perfect, or when the AR distance is too small to use). */
        val scaleRatio: Double,
        val withinPassBar: Boolean,
        val note: String,
    )

    /**
     * @param arDistanceM horizontal distance between the two end points in AR (m)
     * @param targetM the SETUP length the timings were computed from (m)
     * @param passBarM override for the pass bar; default = max(0.05, 0.01 * target)
     */
    fun check(arDistanceM: Double, targetM: Double, passBarM: Double = max(0.05, 0.01 * targetM)): Result {
        val diff = arDistanceM - targetM
        /**
         * Below 1 cm of AR distance the ratio would blow up, so 1.0 is reported instead. Example:
         * target 20 m over AR 19.8 m gives about 1.0101.
         */
        val scale = if (arDistanceM > 0.01) targetM / arDistanceM else 1.0
        /**
         * Default bar example: target 20 m gives max(0.05, 0.2) = 0.2 m; target 3 m gives the 5 cm
         * floor.
         */
        val within = abs(diff) <= passBarM
        val rec = when {
            within -> String.format(
                "AR reads %.2f m to the real line (tape %.0f m) — within %.2f m. App-Measured.",
                arDistanceM, targetM, passBarM)
            // Negative diff means AR is shorter; -diff prints the shortfall as a positive number.
            diff < 0 -> String.format(
                "AR reads %.2f m to the real line — %.2f m short of the tape. Flags now follow the real line. App-Measured; tape owns the metre.",
                arDistanceM, -diff)
            else -> String.format(
                "AR reads %.2f m to the real line — %.2f m long of the tape. Flags now follow the real line. App-Measured; tape owns the metre.",
                arDistanceM, diff)
        }
        return Result(arDistanceM, targetM, diff, scale, within, rec)
    }

    /**
     * Converts a tape/entry-metres position to a real-line metre by scaling by
     * [abLengthM] / [targetM]. Returns [markM] unchanged when [abLengthM] is null
     * or at most 0.01, or when [targetM] is not positive.
     */
    fun flagDistanceM(markM: Double, targetM: Double, abLengthM: Double?): Double =
        if (abLengthM == null || abLengthM <= 0.01 || targetM <= 0.0) markM else markM / targetM * abLengthM
}
