package com.pelbevio.beep.sprint

import kotlin.math.abs

/**
 * **Start → here** times at distance **fractions** of the sprint (¼, ½, ¾, 0.9), derived from
 * the cumulative splits: each fraction target `f × totalM` is located between the two splits
 * around it and its time is linearly interpolated between them. A target that does not land on
 * a split is flagged **interpolated**. Returns **empty** when the split times are not strictly
 * increasing, there are no real splits, [totalM] is not positive, or the splits don't reach the
 * smallest fraction.
 */
object RelativeTiming {

    val FRACTIONS = listOf(0.25, 0.5, 0.75, 0.9)

    data class Point(
        val fraction: Double,
        val timeS: Double,
        val interpolated: Boolean,
        /** The split interval `[fromM, toM]` the fraction falls in. */
        val fromM: Double,
        val toM: Double,
    )

    fun at(
        splits: List<SprintSplitTime>,
        totalM: Double,
        fractions: List<Double> = FRACTIONS,
    ): List<Point> {
        // Anchored at (0,0): start → 0 m is zero, so the first lap is measured *from the start*.
        val pts = (listOf(SprintSplitTime(0.0, 0.0)) + splits.filter { it.timeS > 0.0 && it.markM > 0.0 })
            .sortedBy { it.markM }
        // Split times must rise strictly, or the interpolation below could divide by zero or run
        // backwards.
        val monotonic = pts.zipWithNext().all { (a, b) -> b.timeS > a.timeS }
        if (!monotonic || pts.size < 2 || totalM <= 0.0 || pts.last().markM < (fractions.minOrNull() ?: 1.0) * totalM) return emptyList()
        return fractions.mapNotNull { f ->
            val target = f * totalM
            if (target > pts.last().markM + 1e-9) return@mapNotNull null // ran out of trace
            // The tolerance lets a split sitting just short of the target still count as landing
            // on it.
            val i = pts.indexOfFirst { it.markM >= target - 1e-9 } // first split at/after the target
            // Index 0 is the anchor at 0 m, so a zero or negative fraction has no interval.
            if (i <= 0) return@mapNotNull null
            val a = pts[i - 1]
            val b = pts[i]
            val interpolated = abs(b.markM - target) >= 1e-6
            // Example: splits 20 m at 3.0 s and 40 m at 5.0 s, totalM 40, f 0.75. The target is 30
            // m, so the time is 3.0 + 10/20 × 2.0 = 4.0 s.
            val time = if (!interpolated) b.timeS else a.timeS + (target - a.markM) / (b.markM - a.markM) * (b.timeS - a.timeS)
            Point(fraction = f, timeS = time, interpolated = interpolated, fromM = a.markM, toM = b.markM)
        }
    }
}
