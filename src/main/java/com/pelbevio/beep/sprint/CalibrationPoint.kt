package com.pelbevio.beep.sprint

/** One calibration point as entered by a person and what the map said in pixels. */
data class CalibrationPoint(val xPx: Double, val yPx: Double, val distM: Double)
