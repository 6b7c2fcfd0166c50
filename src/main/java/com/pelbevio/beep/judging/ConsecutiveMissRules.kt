package com.pelbevio.beep.judging

/** Consecutive-miss fail confirmation (miss clock). */
object ConsecutiveMissRules {

    /** Fail reasons with their wire names and display labels. */
    enum class AssistError(val wireName: String, val label: String) {
        /** Failed to make the line in time (arrived late / no foot on). */
        MISS_LATE("miss", "Miss (late / no foot on line)"),
        /** Turned back before reaching the line. */
        TURNING_SHORT("turning_short", "Turning short of the line"),
    }

    /** After this many consecutive misses, staff may confirm elimination on that athlete. */
    const val CONSECUTIVE_MISSES_TO_FAIL = 2

    /** A miss recorded past the confirm gate: the judge must write up why the athlete ran on. */
    const val CONSECUTIVE_MISSES_TO_WRITE_UP = 3

    /** Misses past the write-up: the athlete is disqualified (a human still confirms the out). */
    const val CONSECUTIVE_MISSES_TO_DQ = 4

    /** Shown on an athlete's card while a confirm is pending. */
    const val PENDING_HUMAN_CONFIRM_COPY =
        "Two consecutive misses — a judge decides: confirm the out to stop this athlete at the current level and shuttle, or Cone OK to clear the misses."

    /** Confirm fail when ≥2 presentations have been missed in a row and they are still in. */
    fun eligibleForFailConfirm(consecutiveMisses: Int, alreadyOut: Boolean): Boolean =
        !alreadyOut && consecutiveMisses >= CONSECUTIVE_MISSES_TO_FAIL

    /** Increment miss clock after recording a miss (unless already out). */
    fun afterMiss(consecutiveMisses: Int, alreadyOut: Boolean): Int =
        if (alreadyOut) consecutiveMisses else consecutiveMisses + 1

    /** After a good touch, miss clock resets. */
    fun afterConfirmOk(alreadyOut: Boolean): Int =
        if (alreadyOut) 0 else 0

    /** Snapshot of athlete fail-clock state for UI + logs. */
    data class AthleteFailState(
        val consecutiveMisses: Int,
        val isOut: Boolean,
        /** True when staff may confirm fail (single human gate). */
        val pendingHumanConfirm: Boolean,
        /** Miss count alone; ranks above [writeUpRequired] and [pendingHumanConfirm]. */
        val disqualified: Boolean,
        /** Miss count alone; ranks above [pendingHumanConfirm]. */
        val writeUpRequired: Boolean,
    ) {
        companion object {
            /**
             * Build snapshots through here so the three flags always agree with the miss count and
             * isOut. Example: of(2, false) gives true, of(2, true) gives false, and of(1, false)
             * gives false.
             */
            fun of(consecutiveMisses: Int, isOut: Boolean): AthleteFailState =
                AthleteFailState(
                    consecutiveMisses = consecutiveMisses,
                    isOut = isOut,
                    pendingHumanConfirm = eligibleForFailConfirm(consecutiveMisses, isOut),
                    disqualified = consecutiveMisses >= CONSECUTIVE_MISSES_TO_DQ,
                    writeUpRequired = consecutiveMisses >= CONSECUTIVE_MISSES_TO_WRITE_UP,
                )
        }
    }
}
