package com.pelbevio.beep.ar.optiona

/** Sort key: second element of the pair. */
private val buildConditionCountsSecondKey: (Pair<String, String>) -> Comparable<*> = { it.second }
