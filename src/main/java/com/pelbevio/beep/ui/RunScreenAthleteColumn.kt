/*
 * Draws one athlete's judging card on the run screen. The card has a status line built from lane,
 * bib, name and completed level.shuttle, an optional fail-confirm warning and, while the athlete
 * is not out, four action buttons. The class keeps no state of its own. The caller supplies the
 * athlete, its ConsecutiveMissRules fail state and the shared level, shuttle, revision and
 * athlete-list state holders. Each button gets a click object built during composition that
 * carries references to those same holders, and the scope parameter is accepted but never read.
 */
package com.pelbevio.beep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.Protocol
import com.pelbevio.beep.judging.ConsecutiveMissRules
import com.pelbevio.beep.ui.theme.Danger

/**
 * Only athlete and failState are read for display. Every other constructor value is passed
 * unchanged to the click objects, and protocol goes only to ProtocolClick.
 */
internal class RunScreenAthleteColumn(
    private val athlete: Athlete,
    private val failState: ConsecutiveMissRules.AthleteFailState,
    private val levelState: MutableIntState,
    private val shuttleState: MutableIntState,
    private val athletes: SnapshotStateList<Athlete>,
    private val revisionState: MutableIntState,
    private val protocol: Protocol,
) {

    // Card content for one athlete: status line, fail-confirm hint and judging buttons.
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The miss suffix belongs only to the not-out branch, because the trailing
            // if-expression is part of the else. Take lane 3, bib "12", name Ana, level 5, shuttle
            // 4 and 1 miss: this gives "L3 #12 Ana — 5.4 (miss×1)". When the athlete is out it
            // gives "L3 #12 Ana — OUT @ 5.4". A blank bib drops " #12".
            Text(
                "L${athlete.lane}${if (athlete.bib.isNotBlank()) " #" + athlete.bib else ""} ${athlete.name}" +
                    if (athlete.isOut) " — OUT @ ${athlete.completedLevel}.${athlete.completedShuttle}"
                    else " — ${athlete.completedLevel}.${athlete.completedShuttle}" +
                        if (athlete.consecutiveMisses > 0) " (miss×${athlete.consecutiveMisses})" else "",
                style = MaterialTheme.typography.titleLarge,
            )
            // This depends only on pendingHumanConfirm, not on athlete.consecutiveMisses, so it
            // can also show for an athlete already marked out.
            if (failState.pendingHumanConfirm) {
                Text(
                    "Eligible for fail confirm (2 consecutive) — human must finalize",
                    style = MaterialTheme.typography.labelLarge,
                    color = Danger,
                )
            }
            // Out athletes see only the status line. All four buttons are left out, so no handler
            // can be reached from this card.
            if (!athlete.isOut) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Uses the same Danger color as the fail warning so it stands out from the
                    // outlined buttons.
                    Button(
                        onClick = MarkOutClick(
                            athlete = athlete,
                            levelState = levelState,
                            shuttleState = shuttleState,
                            athletes = athletes,
                            revisionState = revisionState,
                        ),
                        colors = ButtonDefaults.buttonColors(containerColor = Danger),
                    ) { Text("Mark OUT") }
                    OutlinedButton(
                        onClick = ContinueClick(
                            athlete = athlete,
                            levelState = levelState,
                            shuttleState = shuttleState,
                            athletes = athletes,
                            revisionState = revisionState,
                        ),
                    ) { Text("Continue") }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = ResumeClick(
                            athlete = athlete,
                            levelState = levelState,
                            shuttleState = shuttleState,
                            athletes = athletes,
                            revisionState = revisionState,
                        ),
                    ) { Text("Resume") }
                    // This is the only handler that also receives the protocol.
                    OutlinedButton(
                        onClick = ProtocolClick(
                            athlete = athlete,
                            protocol = protocol,
                            levelState = levelState,
                            shuttleState = shuttleState,
                            athletes = athletes,
                            revisionState = revisionState,
                        ),
                    ) {
                        // Only the label changes while confirmation is pending. The same
                        // ProtocolClick handler is passed in both cases.
                        Text(if (failState.pendingHumanConfirm) "Confirm fail" else "Protocol fail")
                    }
                }
            }
        }
    }
}
