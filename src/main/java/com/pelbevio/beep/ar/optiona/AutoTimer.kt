package com.pelbevio.beep.ar.optiona

import kotlin.math.abs

/**
 * Experimental auto-timer state machine driven by motion energies in a start band and a finish band.
 *
 * States: idle → arrived (motion in the start band) → settled (still in the start band for [settleMs]) →
 * running (motion in the start band again, started at that moment) → finished (motion in the finish band
 * after at least [minRunMs]). Elapsed = finish − start. A run longer than [maxRunMs] without a finish resets.
 *
 * The resulting time is only a provisional suggestion (see [label]).
 */
class AutoTimer(
    private val moveThreshold: Double = 0.060,   // motion energy that counts as "the runner's moving"
    private val stillThreshold: Double = 0.025,  // at or below this at the start band = still
    private val settleMs: Long = 1_000,          // still at the start band this long → ready/armed
    private val finishThreshold: Double = 0.080, // bigger blob motion at finish = they've reached it
    private val minRunMs: Long = 1_200,          // ignore finish-band motion shortly after start
    private val maxRunMs: Long = 20_000,         // give up on a run that lasts longer than this
) {
    enum class State { Idle, Arrived, Settled, Running, Finished }

    var state: State = State.Idle; private set
    var startMs: Long? = null; private set
    var finishMs: Long? = null; private set

    private var stillSince: Long? = null

    fun reset() { state = State.Idle; startMs = null; finishMs = null; stillSince = null }

    /** Feed one sample with the motion energy in each band (0 = static … 1 = fully changed). Returns [state]. */
    fun update(nowMs: Long, startBandMotion: Double, finishBandMotion: Double): State {
        when (state) {
            State.Idle -> if (startBandMotion >= moveThreshold) state = State.Arrived
            State.Arrived -> {
                if (startBandMotion <= stillThreshold) {
                    if (stillSince == null) stillSince = nowMs
                    // stillSince is set just above on the first still sample, so the settle window
                    // runs from there; any moving sample clears it and the hold starts over.
                    if (nowMs - stillSince!! >= settleMs) state = State.Settled
                } else stillSince = null // they kept moving; not settled yet
            }
            State.Settled -> if (startBandMotion >= moveThreshold) {
                state = State.Running
                // The start is stamped at the first moving sample after settling, not at the
                // moment the runner became ready.
                startMs = nowMs
            }
            State.Running -> {
                val elapsed = nowMs - startMs!!
                // The finish check runs before the timeout, so finish-band motion on a sample past
                // maxRunMs still finishes the run.
                if (elapsed >= minRunMs && finishBandMotion >= finishThreshold) {
                    state = State.Finished
                    finishMs = nowMs
                } else if (elapsed > maxRunMs) reset() // no finish detected in time — start over
            }
            // Finished is terminal; only reset() leaves it, so the suggested time stays fixed.
            State.Finished -> Unit
        }
        return state
    }

    /** Elapsed ms so far: the running count, the final span, or null before a start. */
    fun elapsedMs(nowMs: Long): Long? = when (state) {
        State.Running -> nowMs - startMs!!
        State.Finished -> finishMs!! - startMs!!
        else -> null
    }

    /** Status text for the timer label. */
    fun label(nowMs: Long): String = when (state) {
        State.Idle -> "Auto timer (experimental): waiting for the runner at the start line"
        State.Arrived -> "Auto timer: runner at the start — settle and hold still"
        State.Settled -> "Auto timer: ready — starts when the runner moves"
        State.Running -> "${String.format("%.2f", elapsedMs(nowMs)!! / 1000.0)} s · provisional"
        State.Finished -> "${String.format("%.2f", elapsedMs(nowMs)!! / 1000.0)} s · provisional App-Measured suggestion — review the video"
    }

    companion object {
        /** Mean absolute difference between two equal-size buffers, scaled by 255; 0 if not comparable. */
        fun motionEnergy(prev: IntArray?, cur: IntArray): Double {
            // A missing or mismatched previous buffer yields 0, which is at or below
            // stillThreshold and so counts as still.
            if (prev == null || prev.size != cur.size || cur.isEmpty()) return 0.0
            var sum = 0L
            for (i in cur.indices) sum += abs(cur[i] - prev[i])
            // Example: four values whose differences total 51 give 51 / 4 / 255 = 0.05, under the
            // default moveThreshold.
            return sum.toDouble() / cur.size / 255.0
        }
    }
}
