/*
 * Counts remeasure and recovery events, and trials needing remeasure, out of all trials.
 */
package com.pelbevio.beep.ar.optiona

data class TrackingLossSummary(
    val remasureEventCount: Int,
    val recoveredEventCount: Int,
    val trialsWithRemeasureCount: Int,
    val trialCount: Int,
)
