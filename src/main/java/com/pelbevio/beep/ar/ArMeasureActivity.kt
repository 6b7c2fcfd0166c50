package com.pelbevio.beep.ar

import com.pelbevio.beep.ar.optiona.OptionAMeasureActivity

/**
 * The guided AR measure: the start of Option A's measure (find the floor, mark Line A, walk, mark
 * Line B). It returns the A–B distance as `ar_estimated_metres` without repositioning, locking or
 * recording.
 */
class ArMeasureActivity : OptionAMeasureActivity() {
    override val guided: Boolean = true
}
