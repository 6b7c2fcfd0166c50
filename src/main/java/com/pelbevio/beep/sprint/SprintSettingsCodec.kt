package com.pelbevio.beep.sprint

/**
 * Encode/decode the sprint setup config so it can be stored as plain values.
 * Pure (no android.*) so it is unit-testable.
 */
object SprintSettingsCodec {

    const val KEY_TOTAL = "sprint_total_m"
    const val KEY_MARKS = "sprint_split_marks"
    const val KEY_GO_DELAY = "sprint_go_delay_sec"

    /** Marks serialise as a comma-separated decimal list, e.g. "5,10,20,30". */
    fun encodeMarks(marks: List<Double>): String =
        marks.joinToString(",") { SprintSplits.format(it) }

    /**
     * A null or blank value gives an empty list, and entries that do not parse are dropped, so
     * "5,x,10" gives [5.0, 10.0].
     */
    fun decodeMarks(raw: String?): List<Double> =
        (raw ?: "").split(',').mapNotNull { it.trim().toDoubleOrNull() }

    /**
     * Rebuild settings from stored values (any may be null -> sensible default), normalising via
     * [SprintSplits] so stored marks are always valid for the stored total.
     */
    fun decode(total: String?, marks: String?, goDelay: Int?): SprintSettings {
        val t = SprintSplits.clampTotal(total?.toDoubleOrNull() ?: SprintSettings.DEFAULT_TOTAL_M)
        val parsed = decodeMarks(marks)
        // A missing value, or one with nothing parseable, falls back to the defaults for the
        // total. Otherwise the stored marks are re-checked against the clamped total.
        val m = if (marks == null || parsed.isEmpty()) {
            SprintSplits.defaultMarks(t)
        } else {
            SprintSplits.normalise(parsed, t)
        }
        // A missing delay defaults to 3 s. Stored values are held to 1..10 s.
        val d = (goDelay ?: SprintSettings.DEFAULT_GO_DELAY_SEC).coerceIn(1, 10)
        return SprintSettings(t, m, d)
    }
}
