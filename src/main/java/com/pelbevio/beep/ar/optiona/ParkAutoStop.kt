/*
 * Sets the park recording's auto-stop time and formats its countdown.
 */
package com.pelbevio.beep.ar.optiona

internal object ParkAutoStop {

    fun autoStopMs(targetM: Double): Long {
        // 20 m gives 20 s; short targets are raised to 10 s.
        val sec = (8.0 + 0.6 * targetM).coerceIn(10.0, 60.0)
        return (sec * 1000).toLong()
    }

    fun countdownLabel(remainingMs: Long): String {
        val sec = ((remainingMs + 999) / 1000).coerceAtLeast(0L)
        return "Auto-stop in $sec s · volume key stops now"
    }
}
