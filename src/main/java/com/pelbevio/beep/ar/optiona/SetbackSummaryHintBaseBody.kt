package com.pelbevio.beep.ar.optiona

import kotlin.Pair

/** One row per target: `name total/target`. */
private fun setbackSummaryHintBodyForBase(target: Int) = { (name, total): Pair<String, Int> ->
    "$name $total/$target"
}
