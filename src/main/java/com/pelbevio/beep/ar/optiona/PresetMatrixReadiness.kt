package com.pelbevio.beep.ar.optiona

/**
 * Aggregate readiness of the preset matrix: how many presets are complete
 * and how many remain. "How many of the presets do I still need?".
 */
data class PresetMatrixReadiness(
    val completeCount: Int,
    val totalPresets: Int,
    val remainingCount: Int,
    val targetTrials: Int,
    val trialCount: Int = 0,
)
