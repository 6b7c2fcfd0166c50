package com.pelbevio.beep.sprint

/** Per-frame coarse motion features (Android-free). */
data class MotionSample(
    val tMs: Double,
    val energy: Double, // fraction of pixels that changed
    val cx: Double, // motion centroid x, normalized 0(L)–1(R); NaN if unknown
    val cy: Double, // normalized 0(top)–1(bottom); NaN if unknown
    val spread: Double, // 0–1, how much of the frame grid is active (uniform ≈ global)
)
