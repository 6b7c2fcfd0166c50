package com.pelbevio.beep.ar.optiona

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Option A — metre marks along the A→B segment while walking to the target distance.
 */
object OptionACourseTrail {

    /** Spacing between tick marks along the ray (metres), measured from A. */
    const val DEFAULT_SPACING_M = 1.0

    /** Cap on the number of marks or dots. */
    const val MAX_DOTS = 21

    /**
     * Metre marks from 1… along the segment while **live** distance D = min(liveDistM, targetM).
     * Includes B (targetM) once the walker is within 0.2 m of the end or past it.
     */
    fun metreMarks(
        liveDistM: Double,
        targetM: Double = OptionAMath.TARGET_COURSE_M,
        spacingM: Double = DEFAULT_SPACING_M,
    ): List<Double> {
        if (spacingM <= 0.0 || liveDistM <= 0.0 || targetM <= 0.0) return emptyList()
        val dClamped = liveDistM.coerceAtMost(targetM)
        // Too short for a first tick. Example: target 0.5, spacing 1, live 0.4 gives [0.5] because
        // 0.4 ≥ 0.3; otherwise the result is empty.
        if (dClamped < spacingM) {
            return if (liveDistM >= targetM - 0.2) listOf(targetM) else emptyList()
        }
        val out = ArrayList<Double>((dClamped / spacingM).toInt() + 2)
        var m = spacingM
        // The 1e-9 slack keeps the last tick despite summing drift, e.g. ten 0.1 steps reach
        // 0.9999999999999999.
        while (m <= dClamped + 1e-9 && m <= targetM + 1e-9) {
            out.add(m)
            if (out.size >= MAX_DOTS) break
            m += spacingM
        }
        // B is appended once the walker is within 0.2 m, unless the last tick already equals B.
        // Example: target 20, live 19.85 gives 1…19 then 20.
        if (liveDistM >= targetM - 0.2 &&
            (out.isEmpty() || abs(out.last() - targetM) > 1e-6)
        ) {
            // At the cap, the last tick is replaced so B still shows. Example: target 25, live 25
            // gives 1…20 then 25, which is 21 marks.
            if (out.size >= MAX_DOTS) out[out.lastIndex] = targetM else out.add(targetM)
        }
        return out
    }

    /**
     * Distances from A, dropping everything beyond [maxM] (+ ε).
     */
    fun trimTrailDistances(distancesFromA: List<Double>, maxM: Double = 20.0): List<Double> =
        distancesFromA.filter { it <= maxM + 1e-9 }

    /**
     * [trimTrailDistances], then downsampled evenly so no more than [maxDots] entries remain.
     */
    fun trimTrailToCourse(
        distancesFromA: List<Double>,
        maxM: Double = 20.0,
        maxDots: Int = MAX_DOTS,
    ): List<Double> {
        val trimmed = trimTrailDistances(distancesFromA, maxM)
        if (trimmed.size <= maxDots) return trimmed
        // Keeps only the last entry.
        if (maxDots <= 1) return listOf(trimmed.last())
        val out = ArrayList<Double>(maxDots)
        val hi = trimmed.size - 1
        for (k in 0 until maxDots) {
            // Integer division spreads the indices evenly and keeps both the first and last entry.
            // Example: 41 entries into 21 gives idx = 2k.
            val idx = if (maxDots == 1) hi else (k * hi / (maxDots - 1))
            out.add(trimmed[idx])
        }
        return out
    }

    /**
     * How many unit steps are “filled” for dot display — same D = min(liveDistM, targetM)
     * as [metreMarks], capped at the slots up to [targetM] and [MAX_DOTS].
     */
    fun filledDotCount(liveDistM: Double, targetM: Double = OptionAMath.TARGET_COURSE_M, spacingM: Double = DEFAULT_SPACING_M): Int {
        if (liveDistM <= 0.0 || spacingM <= 0.0) return 0
        val dClamped = liveDistM.coerceAtMost(targetM)
        // The 1e-9 slack stops a quotient just under a whole number from dropping a step. Example:
        // live 7.6 gives 7.
        val byStep = floor(dClamped / spacingM + 1e-9).toInt()
        // Example: target 20.5 gives 20 slots; target 30 is capped to 21.
        val maxSlots = floor(targetM / spacingM + 1e-9).toInt().coerceAtMost(MAX_DOTS)
        return byStep.coerceIn(0, maxSlots)
    }

    /**
     * World-space points at the given distances between A and B (linear ramp).
     * Empty if [marksMetres] is empty or A≈B.
     */
    fun worldPointsAlong(
        ax: Float,
        ay: Float,
        az: Float,
        bx: Float,
        by: Float,
        bz: Float,
        marksMetres: List<Double>,
    ): FloatArray {
        if (marksMetres.isEmpty()) return floatArrayOf()
        val dx = (bx - ax).toDouble()
        val dy = (by - ay).toDouble()
        val dz = (bz - az).toDouble()
        val full = sqrt(dx * dx + dy * dy + dz * dz)
        // A and B nearly coincide, so there is no direction to place points along.
        if (full < 1e-6) return floatArrayOf()
        val out = FloatArray(marksMetres.size * 3)
        for (i in marksMetres.indices) {
            // Marks beyond B clamp to B. Example: full 10, mark 4 gives t 0.4.
            val t = (marksMetres[i] / full).coerceIn(0.0, 1.0)
            out[i * 3] = (ax + dx * t).toFloat()
            out[i * 3 + 1] = (ay + dy * t).toFloat()
            out[i * 3 + 2] = (az + dz * t).toFloat()
        }
        return out
    }

    fun walkPrompt(reachedTwenty: Boolean, nearTwenty: Boolean, targetM: Double = OptionAMath.TARGET_COURSE_M): String {
        // A whole-number target prints as "20.0". Otherwise it uses one decimal in the default
        // locale's format.
        val t = if (abs(targetM - floor(targetM)) < 1e-9) "${targetM.toInt()}.0"
        else String.format("%.1f", targetM)
        return when {
            reachedTwenty ->
                "$t m — place a marker here\n" +
                    "Put a water bottle, cone, or tape marker on the ground at B (far end), then tap to mark Point B. Confirm with tape."
            nearTwenty -> "Near $t m — keep walking to $t m, then place a marker at B"
            else -> "Walk toward Point B · watch distance"
        }
    }
}
