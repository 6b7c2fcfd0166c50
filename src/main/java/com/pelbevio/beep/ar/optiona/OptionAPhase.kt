/*
 * Measure phases, in the order phaseTimingsMs walks them.
 */
package com.pelbevio.beep.ar.optiona

enum class OptionAPhase {
    Scanning,
    MarkA,
    WalkToB,
    MarkB,
    Repositioning,
    LockedRecording,
    TrackingLost,
}
