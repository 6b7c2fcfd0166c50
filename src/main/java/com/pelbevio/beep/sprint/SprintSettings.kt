/*
 * Sprint timing settings, by default a 10 m run with a 3 s go delay.
 */
package com.pelbevio.beep.sprint

data class SprintSettings(
    val totalM: Double = DEFAULT_TOTAL_M,
    val splitMarksM: List<Double> =
        SprintSplits.defaultMarks(DEFAULT_TOTAL_M),
    /** Go delay in seconds. */
    val goDelaySec: Int = DEFAULT_GO_DELAY_SEC,
) {
    companion object {
        const val DEFAULT_TOTAL_M = 10.0
        const val MIN_TOTAL_M = 3.0
        const val MAX_TOTAL_M = 100.0
        val PRESETS_M: List<Double> = listOf(5.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0)

        /** Default go delay in seconds. */
        const val DEFAULT_GO_DELAY_SEC = 3
    }
}
