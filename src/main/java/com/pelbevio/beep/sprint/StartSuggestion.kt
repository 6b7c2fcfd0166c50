package com.pelbevio.beep.sprint

/**
 * Best-effort guess at where a sprint clip begins and how confident we are, computed
 * from a [MotionSample] track.
 *
 * The [kind] tells which path was taken:
 *  - **Standing start** (reference point = onset of movement after the footage was calm)
 *  - **Already moving** (movement from the start of the footage — a runner already
 *    moving, or camera/background drift). Alternative observable references are
 *    offered, but none is chosen automatically.
 *  - **Enters from off frame** (movement starts near an edge of the frame).
 *
 * The confidence here is heuristic and unvalidated: keep it as a ranking for the
 * candidates the user should examine first.
 */
data class StartSuggestion(
    val kind: StartKind,
    /** Suggested start time (clip ms), if any. */
    val startMs: Long?,
    /**
     * Heuristic confidence in [0, 0.9]. Consider this strongest for standing starts;
     * for movement-near-start footage it is reduced.
     */
    val confidence: Double,
    /** Alternative observable start references. */
    val alternatives: List<StartReference>,
    /** Plain-language explanation of the verdict. */
    val notes: List<String>,
    /** Share of frames where the camera itself was moving (handheld). */
    val shakeFraction: Double,
) {
    /** Coarse label for the confidence display. */
    val confidenceLabel: String
        get() = when {
            // "none" takes precedence over confidence: any result without a start shows "none",
            // whatever its confidence.
            startMs == null -> "none"
            confidence >= 0.7 -> "high"
            confidence >= 0.4 -> "medium"
            else -> "low"
        }

    /** Look up the alternative reference of a given kind, if this clip has one. */
    fun reference(kind: ReferenceKind): StartReference? =
        alternatives.firstOrNull { it.kind == kind }

    companion object {
        /**
         * This is the base for every early exit, which copies it with its own notes and shake
         * fraction.
         */
        val NONE = StartSuggestion(
            StartKind.NONE,
            startMs = null,
            confidence = 0.0,
            alternatives = emptyList(),
            notes = emptyList(),
            shakeFraction = 0.0,
        )
    }
}
