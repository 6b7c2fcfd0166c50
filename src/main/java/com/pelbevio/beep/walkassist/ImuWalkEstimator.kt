/*
 * Estimates distance walked by counting steps between two user-marked anchors and multiplying the
 * count by a stride length, using only phone sensors. start registers whichever of the step
 * detector, step counter, accelerometer and gyroscope exist. onSensorChanged turns their events
 * into a step count: it prefers the hardware step sensors and falls back to accelerometer peak
 * detection, while gyroscope yaw is summed for a straightness hint. markAnchorA clears state and
 * starts listening, markAnchorB stops counting, and reset stops everything. Each change to the
 * step count goes through recomputeEstimate, which writes estimatedDistanceMeters.
 */
package com.pelbevio.beep.walkassist

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

/**
 * Phone-only walk distance estimate: hardware or accelerometer steps times average stride length.
 *
 * Call [markAnchorA], walk, then [markAnchorB] to freeze the estimate.
 * No GPS.
 */
class ImuWalkEstimator(context: Context, strideLengthMetres: Float = WalkDistanceMath.DEFAULT_STRIDE_METRES) : SensorEventListener {

    private val sensorManager =
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private val stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * The setter clamps the value to the range 0.4 to 1.2 metres, so 1.5 becomes 1.2. The
     * constructor value is stored directly in the field and skips this clamp. A new stride only
     * affects estimatedDistanceMeters at the next recompute.
     */
    var strideLengthMetres: Float = strideLengthMetres
        set(value) {
            field = value.coerceIn(0.4f, 1.2f)
        }

    private var running = false
    private var anchorAMarked = false
    private var anchorBMarked = false

    private var stepsBetweenAnchors = 0
    /**
     * This is the raw cumulative step-counter reading that counts as zero for the current
     * measurement, and it stays null until a counter event records it.
     */
    private var stepCounterBaseline: Float? = null
    /**
     * When this is true, steps come from the hardware sensors and accelerometer events are
     * ignored, so the two sources never both write stepsBetweenAnchors.
     */
    private var usingHardwareSteps = false

    private var peakState = WalkDistanceMath.PeakDetectorState()

    /**
     * This sums the absolute yaw rate times elapsed time since anchor A, in radians, so left and
     * right turns add up instead of cancelling out.
     */
    private var integratedAbsYawRad = 0f
    /**
     * A value of zero means there is no previous gyroscope sample, so the next sample only sets
     * the reference time.
     */
    private var lastGyroTimestampNs = 0L

    var estimatedDistanceMeters: Float? = null
        private set

    val hasStepSensor: Boolean
        get() = stepDetector != null || stepCounter != null

    val isRunning: Boolean
        get() = running

    val isAnchorAMarked: Boolean
        get() = anchorAMarked

    val isAnchorBMarked: Boolean
        get() = anchorBMarked

    val stepCount: Int
        get() = stepsBetweenAnchors

    val isRoughlyStraightHint: Boolean
        get() = WalkDistanceMath.isRoughlyStraight(integratedAbsYawRad)

    fun start() {
        if (running) return
        running = true
        // This is decided at each start from which sensors are present; the accelerometer path
        // only counts steps when neither step sensor exists.
        usingHardwareSteps = stepDetector != null || stepCounter != null
        stepCounterBaseline = null

        stepDetector?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        stepCounter?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        gyroscope?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }

        recomputeEstimate()
    }

    fun stop() {
        if (!running) return
        running = false
        sensorManager.unregisterListener(this)
    }

    /** Begins walking distance measurement. */
    fun markAnchorA() {
        anchorAMarked = true
        anchorBMarked = false
        stepsBetweenAnchors = 0
        // Clearing the baseline makes the next step-counter event the new zero, so steps taken
        // before anchor A are not counted.
        stepCounterBaseline = null
        peakState = WalkDistanceMath.PeakDetectorState()
        integratedAbsYawRad = 0f
        lastGyroTimestampNs = 0L
        estimatedDistanceMeters = null
        // Starting the sensors only after the reset means the gyroscope and step counter begin
        // from cleared state.
        if (!running) start()
        recomputeEstimate()
    }

    /** Freezes the distance estimate. */
    fun markAnchorB() {
        // Without anchor A there is nothing to freeze, so the call is ignored.
        if (!anchorAMarked) return
        anchorBMarked = true
        recomputeEstimate()
    }

    fun reset() {
        stop()
        anchorAMarked = false
        anchorBMarked = false
        stepsBetweenAnchors = 0
        stepCounterBaseline = null
        peakState = WalkDistanceMath.PeakDetectorState()
        integratedAbsYawRad = 0f
        lastGyroTimestampNs = 0L
        estimatedDistanceMeters = null
        running = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val e = event ?: return
        // Outside an active measurement, the only thing recorded is a missing step-counter
        // baseline. All other events are dropped, and this is what keeps the count fixed after
        // anchor B.
        if (!running || !anchorAMarked || anchorBMarked) {
            if (e.sensor.type == Sensor.TYPE_STEP_COUNTER && stepCounterBaseline == null) {
                stepCounterBaseline = e.values[0]
            }
            return
        }

        when (e.sensor.type) {
            Sensor.TYPE_STEP_DETECTOR -> {
                usingHardwareSteps = true
                stepsBetweenAnchors++
                recomputeEstimate()
            }
            Sensor.TYPE_STEP_COUNTER -> {
                val total = e.values[0]
                val baseline = stepCounterBaseline
                if (baseline == null) {
                    stepCounterBaseline = total
                    return
                }
                usingHardwareSteps = true
                // For example, a baseline of 1000.0 and a reading of 1023.0 give 23 steps, while a
                // reading below the baseline gives 0.
                val delta = (total - baseline).toInt().coerceAtLeast(0)
                // When a step detector also exists, it does the counting and this delta is not
                // used.
                if (stepDetector == null) {
                    stepsBetweenAnchors = delta
                    recomputeEstimate()
                }
            }
            Sensor.TYPE_ACCELEROMETER -> {
                if (usingHardwareSteps && (stepDetector != null || stepCounter != null)) return
                val mag = WalkDistanceMath.accelMagnitude(e.values[0], e.values[1], e.values[2])
                // The peak detector keeps its own running step total, which replaces the count
                // instead of adding to it.
                peakState = WalkDistanceMath.updatePeakDetector(peakState, mag, e.timestamp)
                stepsBetweenAnchors = peakState.steps
                recomputeEstimate()
            }
            Sensor.TYPE_GYROSCOPE -> {
                val ts = e.timestamp
                if (lastGyroTimestampNs != 0L) {
                    // Sensor timestamps are in nanoseconds, so a 20 ms gap gives a dt of 0.02 s.
                    // Gaps of 0.5 s or more, or of zero or less, are skipped so that pauses do not
                    // inflate the yaw sum.
                    val dt = (ts - lastGyroTimestampNs) * 1e-9f
                    if (dt > 0f && dt < 0.5f) {
                        // values[2] is the rotation rate around the device z axis, in rad/s.
                        val yawRate = e.values[2]
                        integratedAbsYawRad += abs(yawRate) * dt
                    }
                }
                lastGyroTimestampNs = ts
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun recomputeEstimate() {
        // Before anchor A there is no estimate, so the distance stays null.
        if (!anchorAMarked) {
            estimatedDistanceMeters = null
            return
        }
        estimatedDistanceMeters = WalkDistanceMath.distanceFromSteps(
            stepsBetweenAnchors,
            strideLengthMetres,
        )
    }
}
