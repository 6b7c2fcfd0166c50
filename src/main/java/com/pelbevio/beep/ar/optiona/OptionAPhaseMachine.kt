/*
 * Moves the measure through its phases on event calls, each accepted only from the phase or phases
 * before it, and records when each phase was entered. Tracking ticks start a limited timer in the
 * walking and repositioning phases and move to TrackingLost once the timeout is reached. remasure
 * restarts from Scanning, and markSessionStart must run before the timings mean anything.
 */
package com.pelbevio.beep.ar.optiona

class OptionAPhaseMachine(
    private val trackingLossTimeoutMs: Long = OptionAMath.TRACKING_LOSS_TIMEOUT_MS,
) {
    var phase: OptionAPhase = OptionAPhase.Scanning
        private set

    /**
     * Start of the current run of untracked ticks; null while tracking or after onMarkedB, onLock
     * or remasure resets it.
     */
    private var limitedSinceMs: Long? = null
    /**
     * Entry time for each phase; re-entering a phase overwrites it.
     */
    private val phaseEnteredAt = linkedMapOf<OptionAPhase, Long>()

    fun markSessionStart(nowMs: Long) {
        phaseEnteredAt.clear()
        phase = OptionAPhase.Scanning
        limitedSinceMs = null
        phaseEnteredAt[OptionAPhase.Scanning] = nowMs
    }

    /** Time spent in each entered phase, keyed by phase name; the latest entered phase runs until [nowMs]. */
    fun phaseTimingsMs(nowMs: Long): Map<String, Long> {
        val order = OptionAPhase.entries
        return buildMap {
            for (i in order.indices) {
                val phaseAtIndex = order[i]
                val start = phaseEnteredAt[phaseAtIndex] ?: continue
                // A phase ends when the next phase in declaration order that was entered begins.
                // For example, Scanning at 0, MarkA at 1000 and WalkToB at 3000, with now at 8000,
                // give 1000, 2000 and 5000.
                val end = order.drop(i + 1).firstNotNullOfOrNull { later ->
                    phaseEnteredAt[later]
                } ?: nowMs
                put(phaseAtIndex.name, (end - start).coerceAtLeast(0L))
            }
        }
    }

    fun onHorizontalPlaneDetected(nowMs: Long = System.currentTimeMillis()) {
        if (phase == OptionAPhase.Scanning) {
            enter(OptionAPhase.MarkA, nowMs)
        }
    }

    fun onMarkedA(nowMs: Long = System.currentTimeMillis()) {
        if (phase == OptionAPhase.MarkA) {
            enter(OptionAPhase.WalkToB, nowMs)
        }
    }

    fun onNearTwentyCue(nowMs: Long = System.currentTimeMillis()) {
        if (phase == OptionAPhase.WalkToB) {
            enter(OptionAPhase.MarkB, nowMs)
        }
    }

    fun onMarkedB(nowMs: Long = System.currentTimeMillis()) {
        if (phase == OptionAPhase.WalkToB || phase == OptionAPhase.MarkB) {
            enter(OptionAPhase.Repositioning, nowMs)
            limitedSinceMs = null
        }
    }

    fun onLock(nowMs: Long = System.currentTimeMillis()) {
        if (phase == OptionAPhase.Repositioning) {
            enter(OptionAPhase.LockedRecording, nowMs)
            limitedSinceMs = null
        }
    }

    fun onTrackingTick(
        isTracking: Boolean,
        nowMs: Long,
        reason: String = "LIMITED_OR_STOPPED",
    ): TrackingTickResult {
        // Once locked, tracking no longer matters, and once lost only remasure leaves
        // TrackingLost.
        if (phase == OptionAPhase.LockedRecording) {
            return TrackingTickResult.Ok
        }
        if (phase == OptionAPhase.TrackingLost) {
            return TrackingTickResult.NeedsRemeasure
        }

        // Only phases that rely on placed anchors time a tracking loss.
        val anchorsMatter = phase == OptionAPhase.WalkToB ||
            phase == OptionAPhase.MarkB ||
            phase == OptionAPhase.Repositioning

        if (isTracking) {
            val since = limitedSinceMs
            limitedSinceMs = null
            // Recovered reports how long tracking was limited in this phase.
            return if (since != null) {
                TrackingTickResult.Recovered(
                    durationMs = nowMs - since,
                    reason = reason,
                    phase = phase.name,
                )
            } else {
                TrackingTickResult.Ok
            }
        }

        if (!anchorsMatter) {
            return TrackingTickResult.Ok
        }

        if (limitedSinceMs == null) {
            limitedSinceMs = nowMs
        }
        val since = limitedSinceMs!!
        val duration = nowMs - since
        // With a 3000 ms timeout and tracking limited from 10000, a tick at 12000 is Limited for
        // 2000 ms, and one at 13000 is Lost and enters TrackingLost.
        return if (duration >= trackingLossTimeoutMs) {
            val phaseWhenLost = phase.name
            enter(OptionAPhase.TrackingLost, nowMs)
            TrackingTickResult.Lost(
                durationMs = duration,
                reason = reason,
                phase = phaseWhenLost,
            )
        } else {
            TrackingTickResult.Limited(
                durationMs = duration,
                reason = reason,
                phase = phase.name,
            )
        }
    }

    /**
     * Clears the loss timer and all timings, so later timings begin at this Scanning.
     */
    fun remasure(nowMs: Long = System.currentTimeMillis()) {
        limitedSinceMs = null
        phaseEnteredAt.clear()
        enter(OptionAPhase.Scanning, nowMs)
    }

    private fun enter(next: OptionAPhase, nowMs: Long) {
        phase = next
        phaseEnteredAt[next] = nowMs
    }
}
