package com.pelbevio.beep.sprint

/**
 * The lit state of one flag pole at a moment in the run. Pure data — the renderer reads a list of
 * these to draw unlit (grey) vs lit (warm, pulsing) poles.
 *
 * @param markM the pole's mark position in metres from the gate.
 * @param label the human label — `"30 m"`, `"60 m"`. Reuses the split formatter.
 * @param lit `true` once the sprinter has crossed [markM] (or, in review, scrubbed past it).
 * @param litAtMs the crossing time for a lit pole — drives the brief warm pulse. This is the
 *  recorded crossing time where known; in review it is the clip offset. `null` while unlit.
 * @param isFinish this pole is the finish line.
 */
data class FlagState(
    val markM: Double,
    val label: String,
    val lit: Boolean,
    val litAtMs: Long?,
    val isFinish: Boolean,
)
