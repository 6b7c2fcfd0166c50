package com.pelbevio.beep.sprint

import kotlin.math.roundToLong

/** Time steps for scrubbing a clip in review. */
object ReviewTimes {
    /** Milliseconds spanned by [frames] frames at [fps], rounded; e.g. 10 frames at 30 fps = 333 ms. */
    fun frameStepMs(frames: Int, fps: Double): Long = (frames * 1000.0 / fps).roundToLong()
}
