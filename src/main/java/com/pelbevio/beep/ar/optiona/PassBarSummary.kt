package com.pelbevio.beep.ar.optiona

/**
 * Pass-bar verdict counts across trials, with absolute error statistics
 * for the trials that have a tape measurement.
 */
data class PassBarSummary(
    val withinPassBarCount: Int,
    val outsidePassBarCount: Int,
    val noTapeCount: Int,
    val trialsWithTapeCount: Int,
    val meanAbsErrorMetres: Double?,
    val maxAbsErrorMetres: Double?,
    val passBarMetres: Double = OptionAMath.DEFAULT_MAX_ABS_ERROR_M,
    val trialCount: Int,
)
