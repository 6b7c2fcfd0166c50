package com.pelbevio.beep.sprint

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

class SprintCaptureActivity : ComponentActivity() {

    companion object

    private enum class Phase { Ready, Countdown, Running, Stopping, Review }

    @Composable
    private fun EventRow(
        label: String,
        ms: Long?,
        hasClip: Boolean,
        onSetHere: () -> Unit,
        onNudge: (Long) -> Unit,
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // 1234 ms shows as "1.23 s on clip"; a null time shows a dash.
            val t = ms?.let { "%.2f s on clip".format(it / 1000.0) } ?: "—"
            Text("$label — $t", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (hasClip) OutlinedButton(onClick = onSetHere) { Text("Set here") }
                OutlinedButton(onClick = { onNudge(-50) }) { Text("-50ms") }
                OutlinedButton(onClick = { onNudge(+50) }) { Text("+50ms") }
            }
        }
    }

    private fun autoUncertainty(
        cal: CourseCalibration?,
        feet: List<FootSample>,
        info: FootageInfo?,
        crossings: List<SprintCrossing>,
    ): Map<Double, Double> {
        // Without a usable calibration, no crossing gets an estimate.
        if (cal == null || !cal.ok) return emptyMap()
        // Missing footage info passes an fps of 0.
        val fps = info?.fps ?: 0.0
        // Only auto-detected crossings get an estimate. Keys are marks, so two crossings at one
        // mark keep the later one.
        return crossings.filter { it.source == CrossingSource.AUTO_DETECTED }.associate { c ->
            val v = CrossingProposer.speedNear(feet, cal, c.markM)
            // Fall back to a speed of 5.0 when none can be measured near the mark.
            val vUse = if (v.isNaN()) 5.0 else v
            c.markM to TimingUncertainty.autoMarkMs(cal, c.markM, vUse, fps)
        }
    }

    private fun saveRun(run: SprintRun) {
        val dir = sprintDir(this)
        File(dir, "${run.runId}.json").writeText(run.toJson())
        // Each save overwrites this file, so it holds only the newest run.
        File(dir, "last_run.json").writeText(run.toJson())
        val idx = File(dir, "sprint_trial_index.json")
        // A missing or unreadable index reads as null, so append starts from nothing instead of
        // failing the save.
        idx.writeText(SprintTrialIndex.append(runCatching { idx.readText() }.getOrNull(), run))
    }
}
