package com.pelbevio.beep.sprint

import kotlin.math.roundToInt

/**
 * Footage-quality gate for offline analysis. Grades a clip from its metadata plus an optional
 * measured camera-shake fraction and track coverage; fps/resolution/duration add further notes.
 *
 * This is gating + messaging only — it never blocks anything itself; the caller decides.
 */
object FootageQuality {

    const val LOW_RES_SHORT_SIDE = 480      // a far runner is only a few px below this
    const val LOW_FPS = 30.0
    const val VERY_LOW_FPS = 24.0
    const val HANDHELD_FRAC = 0.10          // >10% of frames with camera motion → unanchored
    const val MIN_COVERAGE = 0.60           // runner followed in < 60% of frames → suggestions unreliable
    const val MIN_SECONDS = 3.0             // shorter clips lack steady lead-in footage

    fun assess(info: FootageInfo, shakeFraction: Double? = null, trackCoverage: Double? = null): Report {
        val notes = mutableListOf<QualityNote>()

        if (shakeFraction != null && shakeFraction > HANDHELD_FRAC) {
            notes += QualityNote(
                Severity.WARN,
                "Camera moves in ${(shakeFraction * 100).roundToInt()}% of frames (handheld / panning?). " +
                    "Suggestions assume a fixed camera — use a tripod or prop the phone.",
            )
        }
        // A size of 0, meaning unknown, gives no note; 479 px warns and 480 px does not.
        if (info.shortSide in 1 until LOW_RES_SHORT_SIDE) {
            notes += QualityNote(
                Severity.WARN,
                "Low resolution (${info.widthPx}x${info.heightPx}): a far runner is only a few pixels — " +
                    "suggestions will be rough. Record at 720p or better.",
            )
        }
        // Below 24 fps warns; 24 up to 29.5 fps is INFO only, so 29.97 fps gets no note. Example:
        // 15 fps gives ±33 ms (500/15).
        if (info.fps > 0 && info.fps < VERY_LOW_FPS) {
            notes += QualityNote(
                Severity.WARN,
                "Low frame rate (${"%.0f".format(info.fps)} fps): each frame is ±${"%.0f".format(500.0 / info.fps)} ms. " +
                    "60 fps recommended.",
            )
        } else if (info.fps > 0 && info.fps < LOW_FPS - 0.5) {
            notes += QualityNote(Severity.INFO, "Frame rate ${"%.0f".format(info.fps)} fps; 60 fps recommended for splits.")
        } else if (info.fps <= 0) {
            notes += QualityNote(Severity.INFO, "Frame rate unknown — assuming 30 fps for uncertainty ranges.")
        }
        // The range is 1..2999 ms, so an unknown duration of 0 gives no note.
        if (info.durationMs in 1..(MIN_SECONDS * 1000).toLong() - 1) {
            notes += QualityNote(
                Severity.WARN,
                "Very short clip (${"%.1f".format(info.durationMs / 1000.0)} s): not enough steady footage " +
                    "before the start.",
            )
        }
        if (trackCoverage != null && trackCoverage < MIN_COVERAGE) {
            notes += QualityNote(
                Severity.WARN,
                "Runner followed in only ${(trackCoverage * 100).roundToInt()}% of frames — " +
                    "suggested split marks are unreliable.",
            )
        }

        // Only WARN notes count toward the grade. INFO notes never lower it.
        val warns = notes.count { it.severity == Severity.WARN }
        val grade = when {
            warns >= 2 -> QualityGrade.POOR
            warns == 1 -> QualityGrade.FAIR
            else -> QualityGrade.GOOD
        }
        return Report(grade, notes)
    }

    /**
     * Fraction of the window [fromMs, toMs] in which a foot was tracked, from the tracker's
     * per-frame samples. The window holds ~`(toMs-fromMs)/stepMs` frames (at least 1); the result
     * is clamped to 0..1.
     */
    fun trackCoverage(feet: List<FootSample>, fromMs: Double, toMs: Double, stepMs: Double = 33.3): Double {
        // An empty or inverted window returns 0.0 before dividing by a non-positive span.
        if (toMs <= fromMs) return 0.0
        // Example: a 1000 ms window at 33.3 ms per frame is about 30 frames, so 27 samples give
        // 0.9. The floor of 1 stops a window shorter than one step from inflating the ratio.
        val framesInWindow = ((toMs - fromMs) / stepMs).coerceAtLeast(1.0)
        val anchored = feet.count { it.tMs in fromMs..toMs }
        // The inclusive ends or repeated timestamps can count more samples than frames, hence the
        // clamp.
        return (anchored / framesInWindow).coerceIn(0.0, 1.0)
    }

    data class Report(val grade: QualityGrade, val notes: List<QualityNote>) {
        val warnings: List<QualityNote> get() = notes.filter { it.severity == Severity.WARN }
    }
}
