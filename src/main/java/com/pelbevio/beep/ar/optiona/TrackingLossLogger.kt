/*
 * Appends tracking-loss events to one list and locks on that list for every read or write, so
 * calls may come from different threads; snapshot returns a copy, and the two counts tally events
 * by outcome since the last clear.
 */
package com.pelbevio.beep.ar.optiona

/**
 * Thread-safe tracking-loss recorder.
 */
class TrackingLossLogger {
    private val events = mutableListOf<TrackingLossEvent>()

    /** Record one tracking-loss event. */
    fun record(
        timestampEpochMs: Long,
        reason: String,
        durationMs: Long,
        outcome: TrackingLossOutcome,
        phase: String? = null,
    ): TrackingLossEvent {
        val event = TrackingLossEvent(timestampEpochMs, reason, durationMs, outcome, phase)
        synchronized(events) { events.add(event) }
        return event
    }

    /** Snapshot of all events recorded so far. */
    fun snapshot(): List<TrackingLossEvent> = synchronized(events) { events.toList() }

    /**
     * Counts only Remeasure events; Recovered ones are tallied separately below.
     */
    fun remasureCount(): Int = synchronized(events) { events.count { it.outcome == TrackingLossOutcome.Remeasure } }
    
    fun recoveredCount(): Int = synchronized(events) { events.count { it.outcome == TrackingLossOutcome.Recovered } }

    /** Clear the log. */
    fun clear() = synchronized(events) { events.clear() }
}
