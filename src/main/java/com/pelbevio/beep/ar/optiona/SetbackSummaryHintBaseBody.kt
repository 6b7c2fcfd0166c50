package com.pelbevio.beep.ar.optiona

/** One row per target: `name total/target`. */
private fun setbackSummaryHintBodyForBase(target: Int) = { (name, total): Pair<String, Int> ->
    "$name $total/$target"
}
