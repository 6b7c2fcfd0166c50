/*
 * Stores SprintSettings in private SharedPreferences, with total and marks as strings and go delay
 * as an int. Both load and save pass values through SprintSettingsCodec.decode.
 */
package com.pelbevio.beep.sprint

import android.content.Context

/**
 * SharedPreferences store for sprint timing settings.
 *
 * Text encoding and decoding is done by [SprintSettingsCodec].
 */
class SprintPrefs(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing keys reach the codec as null. Go delay is read only when its key exists, so the
     * codec can tell a missing value from a stored one.
     */
    fun load(): SprintSettings =
        SprintSettingsCodec.decode(
            total = prefs.getString(KEY_TOTAL_M, null),
            marks = prefs.getString(KEY_SPLIT_MARKS, null),
            goDelay =
                if (prefs.contains(KEY_GO_DELAY)) {
                    prefs.getInt(KEY_GO_DELAY, SprintSettings.DEFAULT_GO_DELAY_SEC)
                } else {
                    null
                },
        )

    /**
     * apply() commits in memory at once and writes to disk in the background.
     */
    fun save(s: SprintSettings) {
        // Round-trip through the codec so only normalised values are stored.
        val clean = SprintSettingsCodec.decode(s.totalM.toString(), SprintSettingsCodec.encodeMarks(s.splitMarksM), s.goDelaySec)
        prefs
            .edit()
            .putString(KEY_TOTAL_M, clean.totalM.toString())
            .putString(KEY_SPLIT_MARKS, SprintSettingsCodec.encodeMarks(clean.splitMarksM))
            .putInt(KEY_GO_DELAY, clean.goDelaySec)
            .apply()
    }

    companion object {
        const val PREFS_NAME = "beep_sprint"
        private const val KEY_TOTAL_M = "sprint_total_m"
        private const val KEY_SPLIT_MARKS = "sprint_split_marks"
        private const val KEY_GO_DELAY = "sprint_go_delay_sec"
    }
}
