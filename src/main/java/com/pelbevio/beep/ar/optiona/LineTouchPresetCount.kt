/*
 * Tallies trials per threshold preset by outcome; otherCount defaults to zero when omitted.
 */
package com.pelbevio.beep.ar.optiona

internal data class LineTouchPresetCount(
  val thresholdPreset: String,
  val trialCount: Int,
  val hitCount: Int,
  val shortCount: Int,
  val unsureCount: Int,
  val noFootCount: Int,
  val otherCount: Int = 0,
)
