/*
 * Shows a scrollable list of the protocol presets in `ProtocolPresets.all`, each with its stage
 * length, pace, scoring label and fail-rule notes, and lets the user pick one. The pick is held in
 * local state, seeded from the current `SessionState.protocol`, and is written back to
 * `SessionState` only when Continue is pressed. Back leaves the shared session protocol untouched.
 */
package com.pelbevio.beep.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.data.ProtocolPresets
import com.pelbevio.beep.data.SessionState

@Composable
fun ProtocolPickerScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
) {
    // Starting from the session's current id means reopening the screen pre-selects the active
    // protocol. Changing it here does not touch `SessionState` until Continue.
    var selectedId by remember { mutableStateOf(SessionState.protocol.id) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text("Protocol", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Default = Léger 1988. Named tailorings only — do NOT mix scores. " +
                "Public score is level+shuttle (or that protocol’s label). VO2 is derived only.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))

        // The whole row is selectable with the radio-button role, so tapping the text also
        // selects. The `RadioButton` sets the same id, so both tap targets agree.
        ProtocolPresets.all.forEach { p ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selectedId == p.id,
                        role = Role.RadioButton,
                        onClick = { selectedId = p.id },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RadioButton(
                    selected = selectedId == p.id,
                    onClick = { selectedId = p.id },
                )
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    Text(p.displayName, style = MaterialTheme.typography.titleLarge)
                    // Any duration of 120 s or more is labelled "2-min stages"; everything
                    // shorter, such as 90 s, is labelled "1-min stages".
                    val stageNote = if (p.levelDurationSec >= 120.0) "2-min stages" else "1-min stages"
                    // With a second-level speed, the note shows both speeds and the increment,
                    // e.g. start 8.0, second 9.0, increment 0.5 gives "Start 8.0 then 9.0 ·
                    // +0.5/level". Otherwise it shows the start speed and the per-stage increment.
                    val paceNote = if (p.secondLevelKmh != null) {
                        "Start ${p.startKmh} then ${p.secondLevelKmh} · +${p.incrementKmhPerMin}/level"
                    } else {
                        "Start ${p.startKmh} km/h · +${p.incrementKmhPerMin} km/h per stage"
                    }
                    Text(
                        "$stageNote · $paceNote · ${p.scoringLabel}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(p.failRuleNotes, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // `SessionState.protocol` is assigned before `onContinue()` so the next screen already
        // reads the chosen preset.
        Button(
            onClick = {
                SessionState.protocol = ProtocolPresets.byId(selectedId)
                onContinue()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Continue", style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        // Back only calls `onBack`, discarding any unconfirmed selection.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back", style = MaterialTheme.typography.titleLarge)
        }
    }
}
