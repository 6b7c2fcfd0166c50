package com.pelbevio.beep.sprint

import kotlin.math.abs
import kotlin.math.max

/**
 * Course-verification semantics. Tape is the unit confirmation. Pure (no Android) so it is
 * directly testable.
 */
object SprintCourse {

    /** Pass bar for the per-split check: max(50 mm, 1% of the distance). */
    fun passBarM(totalM: Double): Double = max(0.05, 0.01 * totalM)

    /** Nearest-marker window: max(250 mm, 2.5% of the distance). */
    fun nearWindowM(totalM: Double): Double = max(0.25, 0.025 * totalM)

    /** True when the measured distance is within the pass bar of the tape distance. */
    fun withinPassBar(arM: Double, tapeM: Double, totalM: Double = tapeM): Boolean =
        abs(arM - tapeM) <= passBarM(totalM)

    /** Light time CONTEXT only — never a target, never used for scoring. */
    fun typicalTimeContext(totalM: Double): String? = when {
        // The 0.01 m tolerance lets a computed distance such as 9.995 still match 10 m, while 9.98
        // does not.
        abs(totalM - 10.0) < 0.01 ->
            "Typical healthy 10 m: about 1.7–2.5 s (rough context only, never used for scoring)."
        abs(totalM - 20.0) < 0.01 ->
            "Typical healthy 20 m: about 3.2–4.0 s (rough context only, never used for scoring)."
        abs(totalM - 5.0) < 0.01 ->
            "5 m is very short to time by hand/video — 10 m is the default for that reason."
        else -> null
    }

    /** Plain focus phrase for an interval reaching [endM] — coaching-biomechanics framing only. */
    fun segmentFocus(endM: Double): String = when {
        // Each band includes its upper mark, with 1e-9 slack for rounding. Example: 5.0 → "first
        // step", 5.5 → "early acceleration", 35 → "max speed".
        endM <= 5.000000001 -> "first step"
        endM <= 10.000000001 -> "early acceleration"
        endM <= 20.000000001 -> "overall acceleration"
        endM <= 30.000000001 -> "transition to top speed"
        else -> "max speed"
    }
}
