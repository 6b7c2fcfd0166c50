package com.pelbevio.beep.ar.optiona

/** Aggregate of the app version buckets across a course's trials (for the result screen). */
data class AppVersionSummary(
    val counts: Map<String, Int>,
    val unknownCount: Int,
    val trialCount: Int,
    val distinctVersionCount: Int
)
