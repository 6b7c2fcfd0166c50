package com.pelbevio.beep.sprint

/** A saved run as handed to the [RunWindowActivity] viewer, in the run file's JSON form. */
data class RunWindow(val run: SprintRun) {
    companion object {
        /** The window on a run given as its saved JSON ([SprintRun.toJson]). */
        fun parseEncoded(text: String): RunWindow = RunWindow(SprintRun.fromJson(text))

        /** The run's JSON, as [parseEncoded] reads it back. */
        fun encode(window: RunWindow): String = window.run.toJson()
    }
}
