package com.pelbevio.beep.ar.optiona

/**
 * Time span of a session: first and last export timestamps, the span between them, and the
 * mean and median gaps between consecutive trials. Null values mean no timestamps were available.
 */
data class SessionSpanSummary(
    val firstExportedAtEpochMs: Long?,
    val lastExportedAtEpochMs: Long?,
    val spanMs: Long?,
    val meanInterTrialGapMs: Long?,
    val medianInterTrialGapMs: Long?,
    val trialsWithTimestampCount: Int,
    val trialCount: Int,
)
