/*
 * Fills the run summary card straight from a SprintRun. Each line is built only from run fields
 * and from the uncertainty half-widths that TimingUncertainty formats. Optional parts are left out
 * when their data is missing or empty. The private intervalMs works out each interval's half-width
 * from the run's split and per-mark uncertainties, using the clip frame rate.
 */
package com.pelbevio.beep.sprint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/**
 * The run summary card's body: splits and intervals with their uncertainty, the run time, the
 * speed profile and review flags, the relative timing and the typical-time context.
 */
@Composable
fun RunSummary(run: SprintRun) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Run summary — ${SprintSplits.format(run.totalM)} m, App-Measured", style = MaterialTheme.typography.titleMedium)
        // A run without footage gives 0 fps, and that 0 is passed to every uncertainty call below.
        val fps = run.footage?.fps ?: 0.0
        Text(
            "START = ${run.startSource.phrase} " +
                TimingUncertainty.format(TimingUncertainty.startMs(run.startSource, fps)),
            style = MaterialTheme.typography.labelLarge,
        )
        val splits = run.splits
        if (splits.isEmpty()) {
            Text("No splits yet — set each mark to see times.", style = MaterialTheme.typography.labelLarge)
        }
        // Keyed by mark distance. A split with no entry prints no uncertainty.
        val unc = run.splitUncertaintyMs
        splits.forEach { s ->
            Text(
                "${SprintSplits.format(s.markM)} m  ${"%.2f".format(s.timeS)} s " +
                    (unc[s.markM]?.let { TimingUncertainty.format(it) } ?: ""),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The run time runs from START to the crossing at the farthest mark.
        run.crossings.maxByOrNull { it.markM }?.let { finish ->
            val timing = SprintTiming(run.startVideoMs, run.startVideoMs, finish.videoMs)
            // With no crossings there is no finish and this line is skipped.
            Text(
                "Run time ${"%.2f".format(timing.runTimeS)} s to ${SprintSplits.format(finish.markM)} m " +
                    "(START → mark; ${"%.2f".format(timing.sinceRecordingS)} s on clip)",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Each interval's uncertainty comes from intervalMs, not from the split table.
        run.intervals.forEach { iv ->
            Text(
                "${SprintSplits.format(iv.fromM)}–${SprintSplits.format(iv.toM)} m  ${"%.2f".format(iv.timeS)} s " +
                    "${TimingUncertainty.format(intervalMs(run, iv, fps))} · ${"%.2f".format(iv.avgSpeedMs)} m/s " +
                    "(${"%.1f".format(iv.avgSpeedKmh)} km/h) · ${iv.focus}",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        run.profile?.let { Text(it.summary, style = MaterialTheme.typography.labelLarge) }
        // The fraction is turned into metres on the course, e.g. 0.5 of a 40 m run reads "Start →
        // 50% (20 m)".
        run.relativeTiming.forEach { p ->
            Text(
                "Start → ${"%.0f".format(p.fraction * 100)}% (${SprintSplits.format(p.fraction * run.totalM)} m): " +
                    "${"%.2f".format(p.timeS)} s" + if (p.interpolated) " (interpolated)" else "",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        run.flags.forEach { Text("⚠ $it", style = MaterialTheme.typography.labelLarge) }
        // The context line is left out when typicalTimeContext returns null for this distance.
        SprintCourse.typicalTimeContext(run.totalM)?.let {
            Text(it, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Half-width (ms) of an interval: a first interval carries its split's uncertainty (START and
 * line-cross); a later one the line-cross half-widths of its two marks in quadrature.
 */
private fun intervalMs(run: SprintRun, iv: SprintInterval, fps: Double): Double {
    // An interval from 0 m is timed from START, so it reuses the split half-width of its end mark.
    // Without that entry it falls back to the manual pick half-width at fps.
    if (iv.fromM == 0.0) return run.splitUncertaintyMs[iv.toM] ?: TimingUncertainty.pickMs(fps)
    fun crossMs(markM: Double): Double {
        val c = run.crossings.firstOrNull { it.markM == markM }
        // Only an auto-detected crossing uses its own stored half-width. Manual crossings, and
        // marks with no crossing or no stored value, use pickMs(fps).
        val auto = if (c?.source == CrossingSource.AUTO_DETECTED) run.autoMarkUncertaintyMs[markM] else null
        return auto ?: TimingUncertainty.pickMs(fps)
    }
    // The two half-widths combine as √(a² + b²), e.g. 20 ms and 30 ms give about 36.1 ms.
    return hypot(crossMs(iv.fromM), crossMs(iv.toM))
}
