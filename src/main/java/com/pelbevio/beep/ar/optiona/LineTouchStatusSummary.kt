/*
 * Counts trials per outcome, including unspecified ones, alongside the total trial count.
 */
package com.pelbevio.beep.ar.optiona

data class LineTouchStatusSummary(
  val hitCount: Int,
  val shortCount: Int,
  val unsureCount: Int,
  val noFootCount: Int,
  val unspecifiedCount: Int,
  val trialCount: Int,
)
