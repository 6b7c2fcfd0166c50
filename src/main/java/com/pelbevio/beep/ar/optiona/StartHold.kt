package com.pelbevio.beep.ar.optiona

/**
 * Pins the start readout to zero while the reticle sits on the start.
 *
 * Hysteresis: pin once the reticle is within [enterRadiusM] of the start; release once it is
 * farther than [exitRadiusM]. With no reticle reading, a held pin is released only once the
 * phone itself is more than three exit radii away.
 */
class StartHold(
    val enterRadiusM: Double = 0.12,
    val exitRadiusM: Double = PIN_BASE_HALF_M * 1.6,
) {
    var held: Boolean = false
        private set

    /**
     * Returns the value the wheel must show.
     *
     * @param reticleToStartM the reticle's distance to the start, or null when there is no hit.
     * @param phoneDistanceM the phone's distance to the start.
     */
    fun update(
        reticleToStartM: Double?,
        phoneDistanceM: Double,
    ): Double {
        // Without a reticle hit, a pin drops only once the phone is beyond three exit radii (0.48
        // m by default).
        if (reticleToStartM == null) {
            if (held && phoneDistanceM > exitRadiusM * 3) held = false
        } else if (held) {
            if (reticleToStartM > exitRadiusM) held = false
        } else if (reticleToStartM <= enterRadiusM) {
            held = true
        }

        // Unpinned values still get the display snap.
        return if (held) 0.0 else StartZero.snap(phoneDistanceM)
    }

    /** A new chain is a new start to hold on. */
    fun reset() {
        held = false
    }

    companion object {
        const val PIN_BASE_HALF_M = 0.1
    }
}
