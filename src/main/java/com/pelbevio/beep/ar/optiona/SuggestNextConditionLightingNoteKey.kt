package com.pelbevio.beep.ar.optiona

/** Sort key: lighting note. */
private val suggestNextConditionLightingNoteKey: (NextConditionSuggestion) -> Comparable<*>? = { it.lightingNote }
