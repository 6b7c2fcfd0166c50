package com.pelbevio.beep.ar.optiona

/** Targeted next-run prompt for surface and lighting conditions. */
data class NextConditionSuggestion(
  val surfaceNote: String,
  val lightingNote: String,
  val trialCount: Int,
  val targetTrials: Int,
  val withinPassBarCount: Int = 0,
  val outsidePassBarCount: Int = 0,
)
