package com.pelbevio.beep.ar.optiona

import kotlin.math.sqrt

/**
 * Path smoother.
 *
 * Smooths the raw displacement magnitude and keeps a forward heading that is
 * lerped gently toward the direction of each sufficiently long displacement,
 * so a single noisy sample can't flip the whole trajectory.
 */
class PathSmoother(
    /* Lerp weight per sample toward the new displacement direction. */
    private val headingAlpha: Double = 0.08,
    /* Lerp weight per sample on the accepted raw displacement magnitude. */
    private val distanceAlpha: Double = 0.4,
) {
    var headingX = 0.0
        private set
    var headingZ = 0.0
        private set
    var distance = 0.0
        private set
    private var hasHeading = false
    private var hasDistance = false

    val hasHeadingLock: Boolean get() = hasHeading

    fun reset() {
        headingX = 0.0
        headingZ = 0.0
        distance = 0.0
        hasHeading = false
        hasDistance = false
    }

    /**
     * Feed one raw displacement sample (dx, dz) in world metres.
     * Returns the smoothed distance. The heading only moves for
     * displacements longer than 0.5 m.
     */
    fun update(dx: Double, dz: Double): Double {
        val rawStep = sqrt(dx * dx + dz * dz)
        // The first sample is taken as is so the average does not ramp up from zero; after that,
        // with alpha 0.4, a distance of 1.0 and a raw step of 2.0 give 1.4.
        distance = if (!hasDistance) rawStep else distance + distanceAlpha * (rawStep - distance)
        hasDistance = true

        // Steps of 0.5 m or less never turn the heading, which also keeps the division below away
        // from a zero length.
        if (rawStep > 0.5) {
            val nx = dx / rawStep
            val nz = dz / rawStep
            if (!hasHeading) {
                headingX = nx; headingZ = nz; hasHeading = true
            } else {
                var hx = headingX + headingAlpha * (nx - headingX)
                var hz = headingZ + headingAlpha * (nz - headingZ)
                val n = sqrt(hx * hx + hz * hz)
                // Blending leaves the heading off unit length, so it is rescaled; a near-zero
                // blend is kept as is rather than divided by.
                if (n > 1e-9) { hx /= n; hz /= n }
                headingX = hx; headingZ = hz
            }
        }
        return distance
    }

    /**
     * Returns the line points in world metres along the heading axis,
     * one per `marks[i]` distance. Empty if no heading is locked yet.
     * Points are laid out as `[x0,y0,z0, x1,y1,z1, ...]`.
     */
    fun floorPoints(
        ax: Float, ay: Float, az: Float,
        marks: List<Double>,
    ): FloatArray {
        if (!hasHeading || marks.isEmpty()) return FloatArray(0)
        val out = FloatArray(marks.size * 3)
        for (i in marks.indices) {
            out[i * 3] = (ax + headingX * marks[i]).toFloat()
            out[i * 3 + 1] = ay
            out[i * 3 + 2] = (az + headingZ * marks[i]).toFloat()
        }
        return out
    }
}
