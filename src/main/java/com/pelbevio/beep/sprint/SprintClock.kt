package com.pelbevio.beep.sprint

/**
 * The ONLY elapsedRealtime→video-ms conversion in sprint code. Elapsed and video clocks differ,
 * so we never assume they match.
 *
 * videoMs(now) = now − videoOriginElapsedMs, where videoOrigin is captured at RECORD START
 * (elapsedRealtime minus the recorded duration). Pure — no Android — directly testable.
 */
object SprintClock {
    /** The video-timeline origin on the elapsedRealtime clock, captured at record start. */
    fun originElapsedMs(nowElapsedMs: Long, recordedDurationNanos: Long): Long =
        nowElapsedMs - recordedDurationNanos / 1_000_000L

    /**
     * Times before the origin clamp to 0, so no reading is negative. Example: origin 1000, now
     * 4500 → 3500 ms.
     */
    fun videoMs(nowElapsedMs: Long, originElapsedMs: Long): Long =
        (nowElapsedMs - originElapsedMs).coerceAtLeast(0L)

    /** Live run-clock readout on the video timeline: measured from the GO cue, clamped at 0. */
    fun liveRunMs(nowElapsedMs: Long, originElapsedMs: Long, goCueVideoMs: Long?): Long =
        if (goCueVideoMs != null) (videoMs(nowElapsedMs, originElapsedMs) - goCueVideoMs).coerceAtLeast(0L) else 0L
}
