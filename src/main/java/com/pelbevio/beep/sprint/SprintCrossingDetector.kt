package com.pelbevio.beep.sprint

/**
 * Pluggable crossing detector. The app ships [None] and runs fully on human detection.
 * Pure/no-Android interface.
 */
interface SprintCrossingDetector {
    /** Suggested crossings for [marksM] in the video at [videoPath]; empty when it can't. */
    fun detect(videoPath: String, marksM: List<Double>, startVideoMs: Long): List<SprintCrossing>

    /** Default implementation — no automatic detection; flow runs fully on human detection. */
    object None : SprintCrossingDetector {
        // This always returns an empty list, so every crossing must come from a person.
        override fun detect(videoPath: String, marksM: List<Double>, startVideoMs: Long): List<SprintCrossing> =
            emptyList()
    }
}
