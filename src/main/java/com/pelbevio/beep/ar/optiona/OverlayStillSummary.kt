/*
 * Counts of overlay stills and bakes present or missing across trials.
 */
package com.pelbevio.beep.ar.optiona

data class OverlayStillSummary(
    val stillPresentCount: Int,
    val bakePresentCount: Int,
    val bothPresentCount: Int,
    val stillMissingCount: Int,
    val bakeMissingCount: Int,
    val trialCount: Int,
)
