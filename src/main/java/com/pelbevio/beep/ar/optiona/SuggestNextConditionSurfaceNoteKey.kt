package com.pelbevio.beep.ar.optiona

/** Sort key: surface note. */
private val suggestNextConditionSurfaceNoteKey: (NextConditionSuggestion) -> Comparable<*>? = { it.surfaceNote }
