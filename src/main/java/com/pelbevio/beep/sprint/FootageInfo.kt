package com.pelbevio.beep.sprint

/** Basic facts about a video clip. */
data class FootageInfo(
    val widthPx: Int,
    val heightPx: Int,
    val fps: Double,
    val durationMs: Long
) {
    /**
     * This is the smaller dimension whatever the orientation, so 1920x1080 gives 1080.
     */
    val shortSide: Int get() = minOf(widthPx, heightPx)
}
