/*
 * Shows the end-of-session results from the shared SessionState. Each athlete gets a card with
 * their public score, a VO2 estimate and a comparison against their last stamped official result
 * in LastOfficialStore. The stamp button marks the session as counting and writes the stamp back
 * into SessionState. It also records the first listed athlete as official in the store. The
 * evidence JSON is rebuilt whenever the session is stamped or exported, so stamping before
 * exporting puts the stamp into the exported file.
 */
package com.pelbevio.beep.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.data.Course
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.data.StampRecord
import com.pelbevio.beep.data.Vo2max
import com.pelbevio.beep.store.LastOfficialStore
import com.pelbevio.beep.ui.theme.TealPrimary
import java.io.File

@Composable
fun ResultScreen(
    onHome: () -> Unit,
) {
    val context = LocalContext.current
    val protocol = SessionState.protocol
    // With no course in the session, this falls back to the official shuttle length, so the header
    // and the JSON always have a course.
    val course = SessionState.course ?: Course(certifiedMetres = Course.OFFICIAL_SHUTTLE_M)
    val athletes = SessionState.athletes
    // remember keeps one store instance across recompositions instead of building a new one each
    // time.
    val store = remember { LastOfficialStore(context) }
    // The local Compose copy of the stamp makes the title, status text and button state recompose
    // once stamped. SessionState.stamp is set alongside it in the click handler.
    var stamp by remember { mutableStateOf(SessionState.stamp) }

    // This reads the current local stamp, so a call made after stamping gives JSON that includes
    // the new stamp.
    fun buildJson(): String = SessionState.evidenceLog.toJson(
        protocol,
        course,
        athletes,
        SessionState.audioTrackHash,
        stamp,
        SessionState.appVersion,
        SessionState.lastOptionATrial,
    )

    // The preview is computed once on first composition. After that, only the stamp and export
    // handlers refresh it.
    var jsonPreview by remember { mutableStateOf(buildJson()) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text("Results", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(protocol.displayName, style = MaterialTheme.typography.titleLarge)
        Text(
            "Public score: ${protocol.scoringLabel} · Course ${"%.2f".format(course.certifiedMetres)} m",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "VO2 (Léger) is derived only — not the public score.",
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(16.dp))

        for (a in athletes) {
            // A scoring label containing "PACER" in any case adds a "laps≈" prefix to the
            // level.shuttle form. For example, level 5 shuttle 3 shows "laps≈5.3" instead of
            // "5.3".
            val publicScore = if (protocol.scoringLabel.contains("PACER", ignoreCase = true)) {
                "laps≈${a.completedLevel}.${a.completedShuttle}"
            } else {
                "${a.completedLevel}.${a.completedShuttle}"
            }
            // The VO2 estimate uses only the completed level. A null result skips the VO2 line
            // below.
            val vo2 = Vo2max.estimateForAthlete(a.completedLevel)
            val prior = store.get(a.name)
            // The protocol id is passed in with the score, and a null delta selects one of the
            // fallback messages below.
            val delta = store.deltaVsLast(a.name, a.completedLevel, a.completedShuttle, protocol.id)

            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    // The bib is shown only when not blank, giving for example "L2 #14 name: 7.4
                    // (out)" or "L2 name: 7.4".
                    Text(
                        "L${a.lane}${if (a.bib.isNotBlank()) " #${a.bib}" else ""} ${a.name}: $publicScore${if (a.isOut) " (out)" else ""}",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    vo2?.let { v ->
                        Text("VO2 derived ≈ ${"%.1f".format(v)} (A=18)", style = MaterialTheme.typography.labelLarge)
                    }
                    if (delta != null) {
                        // Zero and positive deltas get an explicit "+", while negatives carry
                        // their own minus. For example, 2 shows "+2" and -1 shows "-1".
                        val sign = if (delta >= 0) "+" else ""
                        Text(
                            "vs last official: $sign$delta (was ${prior?.asLevelShuttle()})",
                            style = MaterialTheme.typography.bodyLarge,
                            color = TealPrimary,
                        )
                    } else if (prior != null && prior.protocolId != protocol.id) {
                        // This is reached when there is no delta but a prior record exists under a
                        // different protocol id.
                        Text(
                            "Last official under ${prior.protocolId} — not compared (no score mixing).",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        // This covers no prior record, and also a prior record under the same
                        // protocol for which the store still returned no delta.
                        Text(
                            "vs last official: — (no prior stamped score)",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    if (stamp.stamped) "Stamped 50¢ — this one counts" else "50¢ stamp — mark “this one counts”",
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (stamp.stamped) "At ${stamp.stampedAtEpochMs} · ${stamp.paymentNote}"
                    else "Payment stub only — records stamp boolean + timestamp + note in evidence.",
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(12.dp))
                // The click sets the local and session stamp, copies the stamp time onto the last
                // trial if one exists, and records only the first athlete in the list as official.
                // It then rebuilds the preview so the preview contains the stamp. The button stays
                // enabled only while the session is unstamped.
                Button(
                    onClick = {
                        val next = StampRecord(
                            stamped = true,
                            stampedAtEpochMs = System.currentTimeMillis(),
                            paymentNote = "50c payment (stub)",
                        )
                        stamp = next
                        SessionState.stamp = next
                        SessionState.lastOptionATrial?.officialStampAt = next.stampedAtEpochMs
                        // Record official for delta — rank 1 only
                        athletes.firstOrNull()?.let { a ->
                            store.recordOfficial(
                                athleteName = a.name,
                                protocolId = protocol.id,
                                lane = a.lane,
                                level = a.completedLevel,
                                shuttle = a.completedShuttle,
                            )
                        }
                        jsonPreview = buildJson()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !stamp.stamped,
                ) {
                    Text(if (stamp.stamped) "Stamped" else "Stamp — this one counts (+50¢)")
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                try {
                    // Rebuilding here keeps the written file and the on-screen preview identical.
                    val json = buildJson()
                    jsonPreview = json
                    val dir = File(context.filesDir, "evidence")
                    // The mkdirs result is ignored. If the directory cannot be created, writeText
                    // throws and the catch below reports it.
                    dir.mkdirs()
                    // The millisecond timestamp in the name keeps successive exports from
                    // overwriting each other.
                    val file = File(dir, "beep_evidence_${System.currentTimeMillis()}.json")
                    file.writeText(json)
                    Toast.makeText(context, "Exported: ${file.absolutePath}", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    // Any exception is shown with its message, which may print as "null" when the
                    // exception has none.
                    Toast.makeText(context, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Export evidence JSON (local file)")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onHome,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Home")
        }

        Spacer(Modifier.height(16.dp))
        Text("Evidence preview", style = MaterialTheme.typography.titleLarge)
        // The whole JSON is shown as plain text, and the Column's vertical scroll lets a long
        // preview be read.
        Text(jsonPreview, style = MaterialTheme.typography.labelLarge)
    }
}
