package com.pelbevio.beep.sprint

import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * The timing model: a marked time is its **point estimate** (the raw measurement) plus a
 * **symmetric half-width** in ms, modelled from how the mark was made and the
 * caller-supplied frame rate (30 fps when unknown).
 */
object TimingUncertainty {
    /** Half-width (ms) of a start taken from the go cue. */
    const val GO_CUE_MS = 40.0

    /** Frames of judgement for a start read off a first appearance or pass-by. */
    const val REFERENCE_JUDGEMENT_FRAMES = 3.0

    /** Floor (ms) added in quadrature to an auto-read mark for error not otherwise modelled. */
    const val UNMODELLED_FLOOR_MS = 40.0

    /**
     * A NaN, zero or negative rate fails the comparison and falls back to 30 fps.
     */
    private fun fpsOrDefault(fps: Double): Double = if (fps > 1.0) fps else 30.0

    /** One frame's duration (ms) at the given frame rate. */
    fun pickMs(fps: Double): Double = 1000.0 / fpsOrDefault(fps)

    /** One-sided half-width (ms) for a start of the given provenance at the given frame rate. */
    fun startMs(
        source: StartSource,
        fps: Double,
    ): Double =
        when (source) {
            StartSource.GO_CUE -> GO_CUE_MS
            StartSource.VIDEO_SCRUB, StartSource.AUTO_DETECTED -> pickMs(fps)
            // At 30 fps this is 3 × 33.3 = 100 ms.
            StartSource.FIRST_APPEARANCE, StartSource.PASS_BY -> pickMs(fps) * REFERENCE_JUDGEMENT_FRAMES
        }

    /**
     * Auto-read mark uncertainty (ms) at [markM] for a runner at [speedMs]: half a frame,
     * the unmodelled floor and the calibration's indicative term, added in quadrature.
     * Infinite when the calibration term is.
     */
    fun autoMarkMs(
        cal: CourseCalibration,
        markM: Double,
        speedMs: Double,
        fps: Double,
    ): Double {
        val halfFrame = 500.0 / fpsOrDefault(fps)
        val tap = cal.indicativeMs(markM, speedMs)
        return if (tap.isInfinite()) {
            Double.POSITIVE_INFINITY
        } else {
            // At 30 fps with tap = 0: sqrt(16.7² + 40²) ≈ 43.3 ms.
            sqrt(halfFrame * halfFrame + UNMODELLED_FLOOR_MS * UNMODELLED_FLOOR_MS + tap * tap)
        }
    }

    /** Split uncertainty (ms): start half-width and line-cross half-width in quadrature. */
    fun splitMs(
        start: StartSource,
        fps: Double,
        autoMarkMs: Double? = null,
    ): Double {
        // An auto-read mark replaces the one-frame line-cross estimate.
        val cross = if (autoMarkMs != null) autoMarkMs else pickMs(fps)
        // For example, a go-cue start at 30 fps gives hypot(40, 33.3) ≈ 52 ms.
        return hypot(startMs(start, fps), cross)
    }

    /**
     * Display formatting for the half-width label: whole tens of ms under 950 ms, then
     * seconds to one decimal.
     */
    fun format(ms: Double): String =
        when {
            ms.isInfinite() -> "±?"
            // Values round to the nearest 10 ms with a 10 ms minimum: 4 shows as ±10 ms and 947
            // shows as ±950 ms.
            ms < 950.0 -> "±${(Math.round(ms / 10.0) * 10).coerceAtLeast(10L)} ms"
            else -> "±${"%.1f".format(ms / 1000)} s"
        }
}
