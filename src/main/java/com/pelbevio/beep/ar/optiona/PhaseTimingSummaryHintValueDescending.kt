/*
 * Orders Long-valued entries largest first by swapping arguments, so a 1200 mean sorts before 800.
 */
package com.pelbevio.beep.ar.optiona

import java.util.Comparator

/** Value descending (longest mean first). */
private class PhaseTimingSummaryHintValueDescending<T> : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        compareValues(b.value, a.value)
}
