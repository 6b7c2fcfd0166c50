/*
 * Holds near and far status text and a note, plus the threshold preset and pixel geometry in
 * effect.
 */
package com.pelbevio.beep.ar.optiona

/**
 * Omitted tuning fields fall back to OptionALineTouch's Default preset label and pixel constants.
 */
data class LineTouchAssistSnapshot(
  val nearStatus: String,
  val farStatus: String,
  val note: String,
  val thresholdPreset: String = OptionALineTouch.ThresholdPreset.Default.label,
  val hitRadiusPx: Float = OptionALineTouch.HIT_RADIUS_PX,
  val shortZoneDepthPx: Float = OptionALineTouch.SHORT_ZONE_DEPTH_PX,
  val shortZoneLateralPx: Float = OptionALineTouch.SHORT_ZONE_LATERAL_PX,
  val lineHalfLengthPx: Float = OptionALineTouch.LINE_HALF_LENGTH_PX,
)
