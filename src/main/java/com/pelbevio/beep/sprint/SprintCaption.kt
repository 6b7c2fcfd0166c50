package com.pelbevio.beep.sprint

/**
 * Share/log text for a sprint run. Pure string building — no Android — directly testable.
 *
 * A sprint run is ONE run (one video, one start). The splits are marks on a SINGLE measured
 * distance crossed within the SAME video, so the caption must NOT imply independently timed reps.
 */
object SprintCaption {

    /** Label attached to every sprint result (TSV rows and caption). */
    const val RESULT_LABEL = "App-Measured"

    /** Summary line "5 m 1.02 s · 10 m 1.83 s · …". */
    fun splitLine(run: SprintRun): String =
        run.splits.joinToString(" · ") { "${SprintSplits.format(it.markM)} m ${"%.2f".format(it.timeS)} s" }

    /**
     * Each interval shows its own segment time and average speed, not the cumulative split time.
     */
    fun intervalLine(run: SprintRun): String =
        run.intervals.joinToString(" · ") {
            "${SprintSplits.format(it.fromM)}–${SprintSplits.format(it.toM)} m " +
                "${"%.2f".format(it.timeS)} s (${"%.2f".format(it.avgSpeedMs)} m/s)"
        }

    /** The run caption — splits, intervals, profile, review status, start source, tape status, no
     *  auto-judgement. Does NOT claim each split is an independently-timed run. */
    fun shareCaption(run: SprintRun): String = buildString {
        // The mark count comes from splits, not intervals.
        append("Beep sprint ${SprintSplits.format(run.totalM)} m — App-Measured, one run with ${run.splits.size} split mark(s). ")
        append("Splits: ${splitLine(run)}. ")
        append("Intervals: ${intervalLine(run)}. ")
        run.profile?.let { append("${it.summary} ") }
        // Whether a person confirmed the split marks.
        append(
            if (run.reviewedByPerson) "Split marks were confirmed by a person from the recorded clip. "
            else "Split marks not yet confirmed by a person. ",
        )
        // How the start was established.
        append("Start = ${run.startSource.phrase}. ")
        // Course verification by tape.
        run.tapeMetres?.let { append("Course length confirmed with tape: ${"%.2f".format(it)} m. ")
        } ?: append("Course length not confirmed with tape — confirm with tape. ")
        // This disclaimer is always appended last, whatever the review and tape status.
        append("Splits are reviewable, not auto-judged; no auto-DQ. Not an official result.")
    }

    /** TSV header + rows — one row per split with this run's interval (speed) joined on the same
     *  mark. Plain tab-separated, with the result label on each row. */
    fun tsvHeader(): String = "runId\ttotalM\tmarkM\tsplitS\tintervalFromM\tintervalS\tavgSpeedMs\tlabel"

    fun tsv(run: SprintRun): String {
        // Intervals are keyed by their end mark; if two intervals share a toM, associateBy keeps
        // the last one.
        val intervalAt = run.intervals.associateBy { it.toM }
        val rows = run.splits.map { s ->
            val iv = intervalAt[s.markM]
            listOf(
                run.runId,
                SprintSplits.format(run.totalM),
                SprintSplits.format(s.markM),
                "%.3f".format(s.timeS),
                iv?.let { SprintSplits.format(it.fromM) } ?: "",
                iv?.let { "%.3f".format(it.timeS) } ?: "",
                iv?.let { "%.3f".format(it.avgSpeedMs) } ?: "",
                RESULT_LABEL,
            ).joinToString("\t")
        }
        // The header always comes first; a run with no splits yields the header line alone.
        return (listOf(tsvHeader()) + rows).joinToString("\n")
    }
}
