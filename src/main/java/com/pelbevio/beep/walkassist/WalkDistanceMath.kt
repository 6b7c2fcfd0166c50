package com.pelbevio.beep.walkassist

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pure, dependency-free distance math used by the IMU walk estimator.
 *
 * Distance = stepCount * strideLengthMetres.
 */
object WalkDistanceMath {

    /** Default stride length (metres) if no calibration is available. */
    const val DEFAULT_STRIDE_METRES = 0.75f

    /**
     * Computes distance in metres from a step count and a stride length.
     * Returns 0 when there are no steps or the stride length is not positive.
     */
    fun distanceFromSteps(steps: Int, strideMetres: Float): Float {
        // Zero or negative steps, or a non-positive stride, give 0; otherwise e.g. 10 steps at
        // 0.75 m give 7.5 m.
        if (steps <= 0 || strideMetres <= 0f) return 0f
        return steps * strideMetres
    }

    /** Acceleration magnitude from the three axis components. */
    fun accelMagnitude(ax: Float, ay: Float, az: Float): Float =
        sqrt(ax * ax + ay * ay + az * az)

    /**
     * Step-peak detector state. Feed successive acceleration magnitude samples
     * to [updatePeakDetector] to maintain these fields across calls.
     */
    data class PeakDetectorState(
        val armed: Boolean = true,
        val lastPeakNs: Long = 0L,
        val steps: Int = 0
    )

    /**
     * Threshold peak detection on the acceleration magnitude signal. A step is
     * counted on a crossing of [highThreshold] while armed, with a de-bounce
     * window of [minIntervalNs] so successive crossings aren't double-counted.
     * [lowThreshold] must be crossed before re-arming.
     *
     * Returns the next state.
     */
    fun updatePeakDetector(
        state: PeakDetectorState,
        magnitude: Float,
        timestampNs: Long,
        highThreshold: Float = 11.5f,
        lowThreshold: Float = 9.5f,
        minIntervalNs: Long = 250_000_000L
    ): PeakDetectorState {
        var armed = state.armed
        var lastPeak = state.lastPeakNs
        var steps = state.steps
        if (armed && magnitude >= highThreshold) {
            // A lastPeak of 0 means no peak yet, so the first crossing always counts. A crossing
            // 200 ms after the last peak is inside the 250 ms default window and is not counted.
            if (timestampNs - lastPeak >= minIntervalNs || lastPeak == 0L) {
                steps++
                lastPeak = timestampNs
            }
            // Disarms even when the crossing was not counted, so the magnitude must fall to
            // lowThreshold before another step can register.
            armed = false
        } else if (!armed && magnitude <= lowThreshold) {
            armed = true
        }
        // The input state is never modified; callers must keep the returned value.
        return PeakDetectorState(armed, lastPeak, steps)
    }

    /** Yaw drift hint (rad) from the integrated absolute yaw change over a walk. */
    fun yawDriftHintRadians(integratedAbsYawRad: Float): Float =
        abs(integratedAbsYawRad)

    /** True if the walk looks roughly straight (drift below [thresholdRad], default 0.7 rad). */
    fun isRoughlyStraight(integratedAbsYawRad: Float, thresholdRad: Float = 0.7f): Boolean =
        yawDriftHintRadians(integratedAbsYawRad) < thresholdRad
}
