/*
 * Sorts name-count entries highest count first by comparing b's value against a's.
 */
package com.pelbevio.beep.ar.optiona

import java.util.Comparator

/** Value descending. */
private class AppVersionSummaryValueDescending<T> : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
