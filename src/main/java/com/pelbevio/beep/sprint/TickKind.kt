package com.pelbevio.beep.sprint

/** What a marker tick on the sprint timeline represents. */
enum class TickKind { SUGGESTED_START, ALTERNATIVE, START, SPLIT, SUGGESTED_SPLIT }
