/*
 * Counts captured versus missed-or-skipped video captures out of all trials.
 */
package com.pelbevio.beep.ar.optiona

data class VideoCaptureSummary(
    val capturedCount: Int,
    val missedOrSkippedCount: Int,
    val trialCount: Int,
)
