package com.pelbevio.beep.sprint

/** The time the runner crossed a measured mark, on the VIDEO timeline (ms from video start). */
data class SprintCrossing(
    val markM: Double,
    val videoMs: Long,
    val source: CrossingSource,
    /** true once a person reviewed it; false = unchecked suggestion. */
    val humanReviewed: Boolean,
) {
    companion object {
        /** A crossing set by a person scrubbing the clip to [videoMs]; reviewed by that person. */
        fun Tap(videoMs: Long, markM: Double) =
            SprintCrossing(markM, videoMs, CrossingSource.VIDEO_SCRUB, true)
    }
}
