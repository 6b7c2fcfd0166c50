package com.pelbevio.beep.ar.optiona

/** Sort key: first element of the pair. */
private val buildConditionCountsFirstKey: (Pair<String, String>) -> Comparable<*> = { it.first }
