/*
 * Models the outcome of one tracking tick as one of five cases.
 */
package com.pelbevio.beep.ar.optiona

sealed class TrackingTickResult {
    data object Ok : TrackingTickResult()
    data class Limited(val durationMs: Long, val reason: String, val phase: String) : TrackingTickResult()
    data class Recovered(val durationMs: Long, val reason: String, val phase: String) : TrackingTickResult()
    /**
     * Unlike the limited, recovered and lost cases, carries no duration, reason or phase.
     */
    data object NeedsRemeasure : TrackingTickResult()
    data class Lost(val durationMs: Long, val reason: String, val phase: String) : TrackingTickResult()
}
