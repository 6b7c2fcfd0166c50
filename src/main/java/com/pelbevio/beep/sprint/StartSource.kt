package com.pelbevio.beep.sprint

/**
 * The START reference the sprint is timed from.
 *
 *  - GO_CUE: the audible go cue (reaction time included).
 *  - VIDEO_SCRUB: the first-movement frame chosen by a person.
 *  - AUTO_DETECTED: a first-movement frame suggested by the app and accepted by a person.
 *  - FIRST_APPEARANCE: the runner's first appearance in frame; not a standing start.
 *  - PASS_BY: the runner passing the camera; not a standing start.
 *
 * [id] is the value written into the trial index.
 */
enum class StartSource(val id: String, val label: String, val phrase: String) {
    /**
     * id is the value stored in the trial index, so changing one breaks matching against saved
     * rows. The constant names and labels are not stored.
     */
    GO_CUE("go_cue", "go cue", "audible go cue (reaction time included)"),
    VIDEO_SCRUB("video_scrub", "first movement", "first-movement frame chosen by a person"),
    /**
     * This id deliberately differs from the constant name, because the stored value records that a
     * person accepted the suggestion.
     */
    AUTO_DETECTED("auto_suggested_accepted", "suggested first movement (accepted)", "first-movement frame suggested by the app from the video and accepted by a person"),
    FIRST_APPEARANCE("first_appearance", "first appearance", "first appearance of the runner in frame (not a standing start; reaction time not included)"),
    PASS_BY("pass_by", "pass-by", "runner pass-by of the camera (not a standing start; times are from pass-by)")
}
