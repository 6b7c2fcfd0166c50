/*
 * Logs a confirm-OK for one athlete: the miss streak is reset through afterConfirmOk, a
 * confirm_assist_ok event is logged with the current level and shuttle, and then the snapshot list
 * is copied into SessionState and the revision counter is bumped so observers recompose.
 */
package com.pelbevio.beep.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.EvidenceLog
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.judging.ConsecutiveMissRules

/**
 * "Continue" on [RunScreenAthleteColumn]: the athlete runs on, so the miss streak resets and a
 * confirm_assist_ok event is logged, as RunScreen's Cone OK does.
 */
internal class ContinueClick(
    private val athlete: Athlete,
    private val levelState: MutableIntState,
    private val shuttleState: MutableIntState,
    private val athletes: SnapshotStateList<Athlete>,
    private val revisionState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The out flag goes into the rule, so the result for an athlete who is already out is left
        // to ConsecutiveMissRules.
        athlete.consecutiveMisses = ConsecutiveMissRules.afterConfirmOk(athlete.isOut)
        SessionState.evidenceLog.append(
            EvidenceLog.Event(
                System.currentTimeMillis(),
                "confirm_assist_ok",
                athlete.id,
                athlete.name,
                levelState.intValue,
                shuttleState.intValue,
                "streak_reset",
            ),
        )
        // The copy and the revision bump come after the change, so anything keyed on the revision
        // sees the reset streak.
        SessionState.athletes = athletes.toMutableList()
        revisionState.intValue++
    }
}
