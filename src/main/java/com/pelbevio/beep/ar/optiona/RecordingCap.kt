/*
 * Picks the recording safety cap in seconds: a positive user value is clamped to 20–600, while a
 * null, zero or negative one falls back to three seconds per target metre, clamped to 30–600.
 */
package com.pelbevio.beep.ar.optiona

object RecordingCap {
    const val MIN_S = 20
    const val MAX_S = 600
    const val AFTER_FINISH_MS = 2_000L
    const val PREF_KEY = "rec_cap_s"
    
    /**
     * The product is truncated, so 50 m gives 150 s, and 5 m gives 15, which is raised to 30.
     */
    fun defaultCapS(targetM: Double): Int =
        (targetM * 3.0).toInt().coerceIn(30, MAX_S)
    
    fun effectiveCapS(userS: Int?, targetM: Double): Int =
        if (userS != null && userS > 0) userS.coerceIn(MIN_S, MAX_S) else defaultCapS(targetM)
    
    fun label(elapsedMs: Long, capS: Int): String =
        String.format(
            "Armed · recording %d s · stops at the finish, on Stop / volume key / remote, or at the %d s safety cap",
            elapsedMs / 1000, capS,
        )
}
