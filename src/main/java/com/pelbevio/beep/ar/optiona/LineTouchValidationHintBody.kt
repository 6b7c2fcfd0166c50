package com.pelbevio.beep.ar.optiona

/** One row per target: `name N/target`. */
private fun lineTouchValidationHintBody(target: Int) = { (name, n): Pair<String, Int> ->
    "$name $n/$target"
}
