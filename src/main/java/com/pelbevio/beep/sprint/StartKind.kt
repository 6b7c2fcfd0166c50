package com.pelbevio.beep.sprint

/** What kind of START a reference names. */
enum class StartKind {
    /** A standing start. */
    STANDING_START,

    /** The runner enters from off-frame; not a standing start. */
    ENTERS_FROM_OFF_FRAME,

    /** The runner is already moving; not a standing start. */
    ALREADY_MOVING,

    /** No start candidate. */
    NONE
}
