package com.pelbevio.beep.ar.optiona

import kotlin.math.floor

/**
 * Pure math for the course progress circle of evenly spaced dots and the live distance readout.
 */
object CourseProgress {

    /** Default slot count for the progress circle. */
    const val SLOTS = 20

    /** Smallest of 1, 2, 5 or 10 m spacing that fits [targetM] within [maxDots] dots; 10 m otherwise. */
    fun dotSpacingM(targetM: Double, maxDots: Int = SLOTS): Double {
        for (s in listOf(1.0, 2.0, 5.0, 10.0)) {
            // The 1e-9 slack lets an exact fit such as 20 m at 1 m spacing pass despite rounding;
            // 35 m gives 2 m spacing.
            if (targetM / s <= maxDots + 1e-9) return s
        }
        return 10.0
    }

    /**
     * How many of [slots] evenly-spaced dots are FILLED for [liveDistM] travelled toward
     * [targetM]. A dot lights only once the runner has passed its evenly-spaced fraction.
     * Returns an int in 0..slots.
     *
     *  - dot i is lit iff liveDist ≥ targetM*(i+1)/slots  ⇔ floor(slots*liveDist/targetM)
     *  - at start (0) none lit; as live ≥ targetM all lit.
     *
     * Returns 0 for a non-positive/NaN live distance or a non-positive target.
     */
    fun filledSlots(liveDistM: Double, targetM: Double, slots: Int = SLOTS): Int {
        if (liveDistM.isNaN() || liveDistM <= 0.0 || targetM <= 0.0) return 0
        val fraction = (liveDistM / targetM).coerceAtMost(1.0)
        // Example: 15 m of 20 m over 20 slots lights 15 dots; the slack keeps an exact multiple
        // from flooring one short, and the clamp above caps overshoot at slots.
        return floor(slots * fraction + 1e-9).toInt().coerceIn(0, slots)
    }

    /** Live distance readout, clamped to ≥0; "— m" when unknown. */
    fun readout(liveDistM: Double?): String =
        if (liveDistM == null || liveDistM.isNaN()) "— m" else StartZero.format(liveDistM.coerceAtLeast(0.0)) + " m"
}
