package com.pelbevio.beep.data

/**
 * A null secondLevelKmh leaves that key out of the exported protocol block.
 */
data class Protocol(
  val id: String,
  val displayName: String,
  val startKmh: Double,
  val incrementKmhPerMin: Double,
  val failRuleNotes: String,
  /** Public score presentation for this protocol. */
  val scoringLabel: String,
  val levelDurationSec: Double = 60.0,
  /** Optional speed of the second level in km/h. */
  val secondLevelKmh: Double? = null,
  val sourceNotes: String = "",
)
