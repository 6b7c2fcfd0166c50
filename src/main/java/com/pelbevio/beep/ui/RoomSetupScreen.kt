/*
 * Shows a scrolling setup form where each lane gets a required name and an optional bib before a
 * run starts. The shown protocol and course come from the shared SessionState. The form's own
 * state lives in remembered Compose state. Pressing the main button checks the course first, then
 * every visible lane name. Only when both pass does it write the athlete list into SessionState,
 * call resetRun and then onStartRun.
 */
package com.pelbevio.beep.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.ui.theme.Warn

@Composable
fun RoomSetupScreen(onStartRun: () -> Unit, onBack: () -> Unit) {
    // Starts at 6. The minus and plus buttons keep it within 1..12.
    var athleteCount by remember { mutableIntStateOf(6) }
    // Always holds 12 slots, so lowering the count hides lanes without losing their text. Going
    // from 8 down to 5 and back to 8 shows lanes 6–8 with their earlier entries. Only the first
    // athleteCount slots are read on submit.
    val names = remember { mutableStateListOf(*Array(12) { "" }) }
    val bibs = remember { mutableStateListOf(*Array(12) { "" }) }
    // A null value means no message is shown. Editing any name resets it to null; bib edits do
    // not.
    val error = remember { mutableStateOf<String?>(null) }

    // The course may be null. It then shows as "missing", and the start button is blocked.
    val course = SessionState.course
    val protocol = SessionState.protocol

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text("Room Setup", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Claim identity before start — name, lane, bib. No stranger re-ID mid-shuttle.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text("Protocol: ${protocol.displayName}", style = MaterialTheme.typography.titleLarge)
        // Two decimals, so a course of 20.0 shows as "20.00 m".
        Text(
            "Certified course: ${course?.let { "%.2f m".format(it.certifiedMetres) } ?: "missing"}",
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(16.dp))
        Text("Athletes (1–12)", style = MaterialTheme.typography.titleLarge)
        // The warning colour appears only for counts 1–5, since the buttons never allow more than
        // 12.
        Text(
            "Guidance: one room of 6–12 people. Allowed range is still 1–12.",
            color = if (athleteCount in 6..12) MaterialTheme.colorScheme.secondary else Warn,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // At 1, pressing minus leaves the count at 1.
            OutlinedButton(onClick = { athleteCount = (athleteCount - 1).coerceAtLeast(1) }) { Text("−") }
            Spacer(Modifier.width(16.dp))
            Text("$athleteCount", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(16.dp))
            OutlinedButton(onClick = { athleteCount = (athleteCount + 1).coerceAtMost(12) }) { Text("+") }
        }

        Spacer(Modifier.height(16.dp))
        // The loop index is 0-based, while lane labels and Athlete.lane are 1-based.
        for (i in 0 until athleteCount) {
            OutlinedTextField(
                value = names[i],
                onValueChange = { names[i] = it; error.value = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                label = { Text("Lane ${i + 1} — claimed name (required)") },
            )
            OutlinedTextField(
                value = bibs[i],
                onValueChange = { bibs[i] = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = { Text("Lane ${i + 1} — bib / number (optional)") },
            )
        }

        error.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "Path C — dual-phone / clock sync: coming later (not available this room).",
            color = Warn,
            style = MaterialTheme.typography.labelLarge,
        )

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                if (course == null || !course.isOfficialLengthOk) {
                    error.value = "Certify a course with tape/laser metres first."
                    return@Button
                }
                for (i in 0 until athleteCount) {
                    if (names[i].isBlank()) {
                        error.value = "Claim a name for every lane before start (Lane ${i + 1})."
                        return@Button
                    }
                }
                SessionState.athletes = (0 until athleteCount).map { i ->
                    Athlete(
                        name = names[i].trim(),
                        lane = i + 1,
                        bib = bibs[i].trim(),
                    )
                }.toMutableList()
                SessionState.resetRun()
                onStartRun()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Claim & continue to run") }

        Spacer(Modifier.height(8.dp))
        // Leaves without writing anything to SessionState, so the typed entries are not saved.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back")
        }
    }
}
