/*
 * Tie-breaker for phase timing entries with Long values: the wrapped comparator's result stands
 * unless it is zero, and then phase keys compare alphabetically.
 */
package com.pelbevio.beep.ar.optiona

import java.util.Comparator

/** Previous ordering first, then key A→Z. */
private class PhaseTimingSummaryHintKeyThenBy<T>(
    private val previous: Comparator<Map.Entry<String, Long>>,
) : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(a.key, b.key)
    }
}
