package com.pelbevio.beep.sprint

/** An observation about the recording, with its [Severity]. */
data class QualityNote(val severity: Severity, val text: String)
