package com.pelbevio.beep.sprint

/** One segment between consecutive measured marks — kept BESIDE the raw timed splits. */
data class SprintInterval(val fromM: Double, val toM: Double, val timeS: Double, val avgSpeedMs: Double) {
    val distanceM: Double get() = toM - fromM
    /**
     * Converts m/s to km/h. Example: 5 m/s × 3.6 = 18 km/h.
     */
    val avgSpeedKmh: Double get() = avgSpeedMs * 3.6

    /** Plain focus phrase by the segment's end mark; biomechanics-coaching framing ONLY. */
    val focus: String get() = SprintCourse.segmentFocus(toM)
}
