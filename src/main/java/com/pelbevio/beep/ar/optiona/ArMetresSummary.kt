package com.pelbevio.beep.ar.optiona

/** Aggregate AR Markings metres across a course's trials (result screen). */
data class ArMetresSummary(
    val meanArMetres: Double?,
    val medianArMetres: Double?,
    val minArMetres: Double?,
    val maxArMetres: Double?,
    val withinTargetPassBarCount: Int,
    val outsideTargetPassBarCount: Int,
    val shortOfTargetCount: Int,
    val longOfTargetCount: Int,
    val trialsWithArCount: Int,
    val targetMetres: Double,
    val passBarMetres: Double,
    val trialCount: Int
)
