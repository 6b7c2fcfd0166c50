package com.pelbevio.beep.ar.optiona

import kotlin.math.hypot
import kotlin.math.min

/**
 * Endpoint drag by nearest projected marker within [maxPx] screen px. Pure-math.
 * The [ax]/[bx]-style params are the projected A/B screen pixels (or null
 * if unavailable).
 */
internal object MarkerDrag {
  enum class Which { A, B }

  fun pick(
    touchX: Float,
    touchY: Float,
    ax: Float?,
    ay: Float?,
    bx: Float?,
    by: Float?,
    maxPx: Float = 160f,
  ): Which? {
    // A missing coordinate scores MAX_VALUE, so it never wins; with both missing, null returns.
    val da = if (ax != null && ay != null) hypot((touchX - ax).toDouble(), (touchY - ay).toDouble()) else Double.MAX_VALUE
    val db = if (bx != null && by != null) hypot((touchX - bx).toDouble(), (touchY - by).toDouble()) else Double.MAX_VALUE
    val best = min(da, db)
    // A distance of exactly maxPx still picks.
    if (best > maxPx) return null
    // Ties go to A.
    return if (da <= db) Which.A else Which.B
  }

  /**
   * Endpoint[3] from [old], changing ONLY x & z; y is kept unchanged.
   */
  fun moved(old: DoubleArray, hitX: Double, hitZ: Double): DoubleArray =
    doubleArrayOf(hitX, old[1], hitZ)
}
