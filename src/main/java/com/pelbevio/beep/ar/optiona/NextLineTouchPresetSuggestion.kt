package com.pelbevio.beep.ar.optiona

/** Suggests which Line Touch threshold preset to run next. */
data class NextLineTouchPresetSuggestion(
  val thresholdPreset: String,
  val trialCount: Int,
  val targetTrials: Int,
)
