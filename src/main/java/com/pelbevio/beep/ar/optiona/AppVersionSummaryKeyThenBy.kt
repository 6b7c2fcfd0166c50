/*
 * Wraps another entry ordering and breaks its ties by key, so equal counts list alphabetically.
 */
package com.pelbevio.beep.ar.optiona

import java.util.Comparator

/** Previous ordering first, then key A→Z. */
private class AppVersionSummaryKeyThenBy<T>(
    private val previous: Comparator<Map.Entry<String, Int>>,
) : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        val primary = previous.compare(a, b)
        // Key comparison is case-sensitive, so "Z" sorts before "a".
        return if (primary != 0) primary else compareValues(a.key, b.key)
    }
}
