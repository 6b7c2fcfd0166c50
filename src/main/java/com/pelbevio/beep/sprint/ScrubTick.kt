package com.pelbevio.beep.sprint

/** One marker on the scrub timeline at [ms]. START and SPLIT ticks are confirmed; the rest are suggestions. */
data class ScrubTick(val ms: Long, val kind: TickKind, val label: String) {
    /**
     * A timeline of zero or negative length puts every tick at 0. Example: ms 1500 on a 3000 ms
     * timeline gives 0.5.
     */
    val confirmed: Boolean get() = kind == TickKind.START || kind == TickKind.SPLIT
    /** Position along a timeline of [durMs], 0–1. */
    fun fraction(durMs: Long): Float = if (durMs > 0) (ms.toFloat() / durMs).coerceIn(0f, 1f) else 0f
}
