package com.pelbevio.beep.sprint

/** Where a sprint crossing came from; [id] is its string identifier. */
enum class CrossingSource(val id: String) {
    /**
     * id is the stored identifier. For AUTO_DETECTED it differs from the constant name.
     */
    MANUAL_TAP("manual_tap"),
    VIDEO_SCRUB("video_scrub"),
    AUTO_DETECTED("auto_detected_stub")
}
