package com.pelbevio.beep.ar.optiona

import kotlin.Pair

/** Sort key: second element of the pair. */
private val buildConditionCountsSecondKey: (Pair<String, String>) -> Comparable<*> = { it.second }
