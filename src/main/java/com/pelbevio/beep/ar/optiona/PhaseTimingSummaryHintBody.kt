package com.pelbevio.beep.ar.optiona

/** Formats one entry as `phase mean <formatted ms>`. */
private val phaseTimingSummaryHintBody: (Map.Entry<String, Long>) -> CharSequence = {
    "${it.key} mean ${OptionATrialIndex.formatMs(it.value)}"
}
