package com.pelbevio.beep.sprint

/** One start reference resolved to video-relative ms on this clip. */
data class StartReference(val kind: ReferenceKind, val ms: Long)
