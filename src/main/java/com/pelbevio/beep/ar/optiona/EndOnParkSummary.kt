package com.pelbevio.beep.ar.optiona

/**
 * Tallies of end-on parking-check outcomes.
 */
data class EndOnParkSummary(
    val endOnReadyCount: Int,
    val sideOnCount: Int,
    val nearOutOfFrameCount: Int,
    val degenerateCount: Int,
    val unspecifiedCount: Int,
    val trialCount: Int,
)
