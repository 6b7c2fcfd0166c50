package com.pelbevio.beep.sprint

/** Where the start *reference* came from. */
enum class ReferenceKind(val label: String) {
    /**
     * Each label becomes the text of an alternative start tick on the scrub timeline.
     */
    FIRST_APPEARANCE("first appearance"),
    PASS_BY("pass-by (peak activity)"),
    ACTIVITY_STEP_UP("step-up in activity");
}
