package com.pelbevio.beep.store

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny per-athlete persisted history: most recent **official** level.shuttle
 * result, keyed by normalised name.
 */
class LastOfficialStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(athleteName: String): OfficialScore? {
        val k = keyFor(athleteName)
        // Only the level key marks a record as present. Any other field missing under it reads
        // back as 0 or "".
        if (!prefs.contains(k + "_level")) return null
        return OfficialScore(
            level = prefs.getInt(k + "_level", 0),
            shuttle = prefs.getInt(k + "_shuttle", 0),
            protocolId = prefs.getString(k + "_protocol", "") ?: "",
            stampedAtEpochMs = prefs.getLong(k + "_at", 0L),
        )
    }

    fun put(athleteName: String, score: OfficialScore) {
        val k = keyFor(athleteName)
        // apply() persists in the background. The in-memory values update at once, so a get()
        // straight after put() sees the new score.
        prefs.edit()
            .putInt(k + "_level", score.level)
            .putInt(k + "_shuttle", score.shuttle)
            .putString(k + "_protocol", score.protocolId)
            .putLong(k + "_at", score.stampedAtEpochMs)
            .apply()
    }

    /**
     * Records [athleteName]'s official score, stamped now, for the next session's comparison.
     * The store keeps no lane, so [lane] is not stored.
     */
    fun recordOfficial(athleteName: String, protocolId: String, lane: Int, level: Int, shuttle: Int) {
        put(athleteName, OfficialScore(level, shuttle, protocolId, System.currentTimeMillis()))
    }

    /**
     * Shuttle delta vs the previous official result for the same athlete on
     * the same protocol. Positive = improvement. Null when no prior record
     * (first test) or the protocol changed (delta would be meaningless).
     */
    fun deltaVsLast(athleteName: String, level: Int, shuttle: Int, protocolId: String): Int? {
        val prior = get(athleteName) ?: return null
        if (prior.protocolId != protocolId) return null
        // Same encoding as ordinal(), so 9.2 (902) vs a prior 8.5 (805) gives 97. That is an
        // ordinal gap, not a count of shuttles run.
        val newGlobal = level * 100 + shuttle
        val oldGlobal = prior.ordinal()
        return newGlobal - oldGlobal
    }

    private fun keyFor(name: String): String {
        // "  Jo Smith " becomes "athlete_jo_smith". Letters and digits of any script are kept, so
        // only names that differ in case or punctuation share one key and overwrite each other.
        val norm = name.trim().lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "_")
        return "athlete_$norm"
    }

    data class OfficialScore(
        val level: Int,
        val shuttle: Int,
        val protocolId: String,
        val stampedAtEpochMs: Long,
    ) {
        fun asLevelShuttle(): String = "$level.$shuttle"
        /**
         * Sort key that holds only while shuttle stays below 100; at 100 or more it runs into the
         * next level's range.
         */
        fun ordinal(): Int = level * 100 + shuttle
    }

    companion object {
        const val PREFS_NAME = "beep_last_official"
    }
}
