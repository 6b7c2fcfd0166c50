package com.pelbevio.beep.ar.optiona

/** One tracking-loss event in a trial. */
data class TrackingLossEvent(
    val timestampEpochMs: Long,
    val reason: String,
    val durationMs: Long,
    val outcome: TrackingLossOutcome,
    /** Trial phase the loss occurred in, nullable when unknown. */
    val phase: String? = null,
)
