package com.pelbevio.beep.ar.optiona

/**
 * Sizes are screen px; a half length of 80 gives a 160px line.
 */
data class LineTouchAssistSnapshot(
  val nearStatus: String,
  val farStatus: String,
  val note: String,
  val thresholdPreset: String = OptionALineTouch.ThresholdPreset.Default.label,
  val hitRadiusPx: Float = 28f,
  val shortZoneDepthPx: Float = 120f,
  val shortZoneLateralPx: Float = 100f,
  val lineHalfLengthPx: Float = 80f,
)
