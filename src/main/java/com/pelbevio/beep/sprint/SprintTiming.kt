package com.pelbevio.beep.sprint

/**
 * How a sprint "time" is derived once the go cue, the START (first movement) and the finish are
 * known, all in video-relative ms.
 *
 *  - The run time is measured from START to finish.
 *  - The go cue is a separate reference point and is NOT part of the run time.
 */
data class SprintTiming(
    /** The go cue, in video-relative ms. */
    val goCueVideoMs: Long,
    /** The START / first movement, in video-relative ms. */
    val startVideoMs: Long,
    /** The finish, in video-relative ms. */
    val finishVideoMs: Long
) {
    /** Go cue on the clip, in seconds. */
    val goCueS: Double get() = goCueVideoMs / 1000.0

    /** START -> finish: the run time, in seconds. This is the "time". */
    val runTimeS: Double get() = (finishVideoMs - startVideoMs) / 1000.0

    /** Finish since the clip start, in seconds. */
    val sinceRecordingS: Double get() = finishVideoMs / 1000.0

    /** START minus go cue, in seconds. Negative = moved before the cue on this clip.
     *  NOT added to the run time. */
    val startMovedFromGoCueS: Double get() = (startVideoMs - goCueVideoMs) / 1000.0

    /**
     * Plainly-worded line (2 dp throughout).
     *
     * Example: "Go cue at 4.12 s on clip · START at 8.15 s · Run time 5.67 s (START → finish;
     * countdown not included)".
     */
    fun describe(): String {
        // Formatting uses the default locale, unlike SprintSplits.format. For example, cue 4120,
        // start 8150 and finish 13820 give "4.12", "8.15" and run "5.67".
        val go = "%.2f".format(goCueS)
        val start = "%.2f".format(startVideoMs / 1000.0)
        val run = "%.2f".format(runTimeS)
        return "Go cue at $go s on clip · START at $start s · Run time $run s " +
            "(START → finish; countdown not included)"
    }
}
