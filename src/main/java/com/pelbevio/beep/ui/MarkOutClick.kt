package com.pelbevio.beep.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.EvidenceLog
import com.pelbevio.beep.data.SessionState

/**
 * "Mark OUT" on [RunScreenAthleteColumn]: stops the athlete at the current level and shuttle with
 * no reason and logs a stop event, as RunScreen's OUT button does.
 */
internal class MarkOutClick(
    private val athlete: Athlete,
    private val levelState: MutableIntState,
    private val shuttleState: MutableIntState,
    private val athletes: SnapshotStateList<Athlete>,
    private val revisionState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val level = levelState.intValue
        val shuttle = shuttleState.intValue
        athlete.isOut = true
        athlete.completedLevel = level
        athlete.completedShuttle = shuttle.coerceAtLeast(0)
        athlete.stopReason = null
        SessionState.evidenceLog.append(
            EvidenceLog.Event(System.currentTimeMillis(), "stop", athlete.id, athlete.name, level, shuttle),
        )
        SessionState.athletes = athletes.toMutableList()
        revisionState.intValue++
    }
}
