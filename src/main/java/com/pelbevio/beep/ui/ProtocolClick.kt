/*
 * Handles the fail button for one athlete along one of two paths, chosen by the fail state built
 * from the current miss count. With a confirm pending, it marks the athlete out at the current
 * level and shuttle and logs confirm_out with the protocol's fail-rule notes. Otherwise it counts
 * a late miss, sets it as the stop reason and logs it under that error's wire name. Both paths
 * then copy the list into SessionState and bump the revision.
 */
package com.pelbevio.beep.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.EvidenceLog
import com.pelbevio.beep.data.Protocol
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.judging.ConsecutiveMissRules

/**
 * "Protocol fail" / "Confirm fail" on [RunScreenAthleteColumn]. While a confirm is pending it
 * confirms the out, as RunScreen's Confirm out does; otherwise it records a miss under the
 * protocol's fail rule, as RunScreen's miss button does.
 */
internal class ProtocolClick(
    private val athlete: Athlete,
    private val protocol: Protocol,
    private val levelState: MutableIntState,
    private val shuttleState: MutableIntState,
    private val athletes: SnapshotStateList<Athlete>,
    private val revisionState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Athletes already out are ignored, so a repeated click cannot log a second confirm_out or
        // add to the streak.
        if (athlete.isOut) return
        val level = levelState.intValue
        val shuttle = shuttleState.intValue
        // isOut is false here after the return above, so only the miss count decides whether a
        // confirm is pending.
        val state = ConsecutiveMissRules.AthleteFailState.of(athlete.consecutiveMisses, athlete.isOut)
        if (state.pendingHumanConfirm) {
            athlete.isOut = true
            athlete.completedLevel = level
            // A negative shuttle is stored as 0, while the logged event keeps the raw value.
            athlete.completedShuttle = shuttle.coerceAtLeast(0)
            SessionState.evidenceLog.append(
                EvidenceLog.Event(
                    System.currentTimeMillis(),
                    "confirm_out",
                    athlete.id,
                    athlete.name,
                    level,
                    shuttle,
                    "human_confirm; pendingWas=true; ${protocol.failRuleNotes}",
                ),
            )
        } else {
            // The miss is always recorded as late; the count returned by afterMiss decides whether
            // the next click finds a confirm pending.
            val kind = ConsecutiveMissRules.AssistError.MISS_LATE
            athlete.consecutiveMisses = ConsecutiveMissRules.afterMiss(athlete.consecutiveMisses, athlete.isOut)
            athlete.stopReason = kind
            SessionState.evidenceLog.append(
                EvidenceLog.Event(
                    System.currentTimeMillis(),
                    kind.wireName,
                    athlete.id,
                    athlete.name,
                    level,
                    shuttle,
                    "consecutive=${athlete.consecutiveMisses}; ${kind.label}",
                ),
            )
        }
        SessionState.athletes = athletes.toMutableList()
        revisionState.intValue++
    }
}
