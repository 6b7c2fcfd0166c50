package com.pelbevio.beep.ar.optiona

/**
 * Naming/location helper for saving the session recording to the shared gallery.
 */
object GallerySave {

    /** Relative gallery path for saved recordings. */
    const val RELATIVE_DIR = "Movies/Beep"

    /**
     * `Beep_App-Measured_<recordingName>.mp4`, with any trailing extension of the
     * source name removed. A blank name falls back to `beep`.
     */
    fun displayName(sourceName: String): String {
        // With no dot the whole name is kept; "run.v1.mp4" becomes "run.v1".
        val base = sourceName.substringBeforeLast('.').ifBlank { "beep" }
        return "Beep_App-Measured_$base.mp4"
    }
}
