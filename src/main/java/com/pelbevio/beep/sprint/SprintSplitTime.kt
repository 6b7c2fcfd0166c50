package com.pelbevio.beep.sprint

/** A completed split: time from the start to the runner reaching [markM]. */
data class SprintSplitTime(
    val markM: Double,
    /** Seconds from start to this mark. */
    val timeS: Double
)
