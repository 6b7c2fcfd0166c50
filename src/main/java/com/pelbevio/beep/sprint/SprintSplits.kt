package com.pelbevio.beep.sprint

import java.util.Locale

/**
 * Per-split model for sprint timing. Pure (no android.*) so it is unit-testable. A sprint
 * run has a total distance and an ordered list of intermediate split marks (metres from the
 * start); the total is always the final mark.
 */
object SprintSplits {
    /** Clamp a total to a sane range and round to one decimal (accepts decimal course lengths). */
    fun clampTotal(m: Double): Double {
        // coerceIn returns NaN unchanged, so NaN needs this guard. It gets the same 10 m default
        // the codec uses.
        if (m.isNaN()) return SprintSettings.DEFAULT_TOTAL_M
        // For example, 2 becomes 3.0 and 12.34 becomes 12.3.
        val clamped = m.coerceIn(SprintSettings.MIN_TOTAL_M, SprintSettings.MAX_TOTAL_M)
        // One decimal.
        return Math.round(clamped * 10.0) / 10.0
    }

    /**
     * A short, sensible default mark list chosen by the total distance, then normalised so it is
     * valid for that total.
     */
    fun defaultMarks(total: Double): List<Double> {
        val t = clampTotal(total)
        val candidates = when {
            // The candidates still pass through normalise, so total 10 gives [5, 10] and total 50
            // gives [10, 20, 30, 40, 50].
            t <= 10.0 -> listOf(5.0)
            t <= 20.0 -> listOf(5.0, 10.0)
            t <= 30.0 -> listOf(10.0, 20.0)
            else -> listOf(10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0)
        }
        return normalise(candidates, t)
    }

    /**
     * Selectable intermediate split marks for a [total]: 5, 10, 15, 20... step 5, up to but
     * excluding the total, capped at 20 entries. (The total itself is always the final mark.)
     */
    fun selectableMarks(total: Double): List<Double> {
        val t = clampTotal(total)
        val out = mutableListOf<Double>()
        var m = 5.0
        // The 0.05 margin keeps out any mark that would round to the total, so total 20 gives [5,
        // 10, 15].
        while (m < t - 0.05 && out.size < 20) {
            out.add(m)
            m += 5.0
        }
        return out
    }

    /** Sanitise [marks] against [total]: keep positive marks strictly below the total, sorted,
     *  unique, rounded to 0.1, with the total always appended as the final mark. */
    fun normalise(marks: Collection<Double>, total: Double): List<Double> {
        val t = clampTotal(total)
        val sorted = marks
            .asSequence()
            .filter { !it.isNaN() }
            .map { Math.round(it * 10.0) / 10.0 }
            .filter { it > 0.0 && it < t - 0.05 }
            .distinct()
            .sorted()
            .toList()
        // Empty or fully filtered input still gives [total], never an empty list.
        return sorted + listOf(t)
    }

    /** Format a mark: "30" for whole metres, "12.5" otherwise. */
    fun format(m: Double): String =
        if (Math.abs(m - Math.floor(m)) < 1e-9) m.toInt().toString() else "%.1f".format(Locale.ROOT, m)
}
