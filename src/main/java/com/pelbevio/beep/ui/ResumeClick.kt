/*
 * Puts a stopped athlete back in play: clears the out flag and the stop reason, logs a resume
 * event at the current level and shuttle, then copies the list into SessionState and bumps the
 * revision so observers recompose.
 */
package com.pelbevio.beep.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.EvidenceLog
import com.pelbevio.beep.data.SessionState

/**
 * "Resume" on [RunScreenAthleteColumn]: puts the athlete back in play, clearing the out flag and
 * its reason, and logs a resume event.
 */
internal class ResumeClick(
    private val athlete: Athlete,
    private val levelState: MutableIntState,
    private val shuttleState: MutableIntState,
    private val athletes: SnapshotStateList<Athlete>,
    private val revisionState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // completedLevel, completedShuttle and consecutiveMisses are left unchanged, so the values
        // from the earlier stop remain until something overwrites them.
        athlete.isOut = false
        athlete.stopReason = null
        SessionState.evidenceLog.append(
            EvidenceLog.Event(
                System.currentTimeMillis(),
                "resume",
                athlete.id,
                athlete.name,
                levelState.intValue,
                shuttleState.intValue,
            ),
        )
        SessionState.athletes = athletes.toMutableList()
        revisionState.intValue++
    }
}
