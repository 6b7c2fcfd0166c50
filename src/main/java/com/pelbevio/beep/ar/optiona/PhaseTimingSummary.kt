package com.pelbevio.beep.ar.optiona

/** Aggregate per-phase timings across trials. */
data class PhaseTimingSummary(
    val meanMsByPhase: Map<String, Long>,
    val medianMsByPhase: Map<String, Long>,
    val trialsWithTimingsCount: Int,
    val trialCount: Int,
)
