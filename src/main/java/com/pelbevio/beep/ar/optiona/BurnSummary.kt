package com.pelbevio.beep.ar.optiona

/** Aggregate of the time-burn-in outcomes across a course's trials (for the result screen). */
data class BurnSummary(
    /** Trials whose time was burned in. */
    val burnedInCount: Int,
    /** Trials whose burn-in failed or was skipped. */
    val burnFailedOrSkippedCount: Int,
    val trialCount: Int,
)
