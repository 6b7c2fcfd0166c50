package com.pelbevio.beep.sprint

/** One foot sample: time in ms and normalised x/y position. */
data class FootSample(val tMs: Double, val xN: Double, val yN: Double)
