package com.pelbevio.beep.ar.optiona

/** Formats one entry as `label N`. */
private val appVersionSummaryHintBody: (Map.Entry<String, Int>) -> CharSequence = {
    "${it.key} ${it.value}"
}
