package com.pelbevio.beep.ar.optiona

/**
 * Aggregate setback counts across a series of trials.
 *
 * @property counts               cause tag → count.
 * @property unspecifiedCount     trials with no tag chosen.
 * @property trialCount           number of trials in the series.
 * @property targetTrials         how many trials the protocol asks for.
 */
data class SetbackSummary(
    val counts: Map<String, Int>,
    val unspecifiedCount: Int,
    val trialCount: Int,
    val targetTrials: Int = 10,
)
