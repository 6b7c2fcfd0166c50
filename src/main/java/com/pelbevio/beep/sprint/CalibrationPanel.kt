/*
 * Draws the calibration card, with the points list owned by the caller. Only the distance chosen
 * for the next tap is kept here. A tap on the still is scaled into the still's own pixels and
 * replaces any earlier point for that distance. The new list goes out through onPointsChange, and
 * the selection moves on to the next distance that has no point yet. Below the still, the card
 * shows the fit that the caller passes in as calibration, its warnings, and the propose button.
 * That button works only with a usable fit and a foot track.
 */
package com.pelbevio.beep.sprint

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * The optional course calibration: a still from the clip on which a person taps course marks,
 * each given its distance; the fit from [CourseCalibration] is shown, and once the start analysis
 * has followed the runner's feet the fit can propose a crossing for each mark.
 *
 * @param distancesM the distances a tapped point can be given: the start (0 m) and every mark.
 * @param hasTrack whether the analysis left enough foot samples to propose crossings.
 * @param proposedCount how many crossings the last proposal gave.
 */
@Composable
fun CalibrationPanel(
    frame: ImageBitmap?,
    distancesM: List<Double>,
    points: List<CalibrationPoint>,
    calibration: CourseCalibration?,
    hasTrack: Boolean,
    proposedCount: Int,
    onGrabStill: () -> Unit,
    onPointsChange: (List<CalibrationPoint>) -> Unit,
    onPropose: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Course calibration (optional)", style = MaterialTheme.typography.titleMedium)
            Text(
                "Grab a still at the playhead, pick a distance, then tap where that mark lies on the " +
                    "course. Two points give a straight scale; three or more correct for perspective.",
                style = MaterialTheme.typography.labelLarge,
            )
            OutlinedButton(onClick = onGrabStill) {
                Text(if (frame == null) "Grab still at playhead" else "Grab a new still")
            }
            // Until a still exists, the card shows only the text and the grab button.
            if (frame != null) {
                // The distance the next tap is given.
                var selected by remember(distancesM) { mutableStateOf(distancesM.first()) }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    distancesM.forEach { d ->
                        val label = "${SprintSplits.format(d)} m"
                        // The selected distance shows as a filled button with no action. Every
                        // other distance is an outlined button that selects it.
                        if (d == selected) Button(onClick = {}) { Text(label) }
                        else OutlinedButton(onClick = { selected = d }) { Text(label) }
                    }
                }
                // pointerInput is keyed on frame, points and selected because the tap block
                // captures all three. Without those keys, a later tap would filter an old points
                // list or assign an old distance.
                Image(
                    bitmap = frame,
                    contentDescription = "Still for calibration",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(frame.width.toFloat() / frame.height)
                        .pointerInput(frame, points, selected) {
                            detectTapGestures { o ->
                                // Taps are kept in the still's own pixels.
                                val s = frame.width.toDouble() / size.width
                                // A new tap for a distance replaces its earlier point.
                                val next = points.filter { it.distM != selected } +
                                    CalibrationPoint(o.x * s, o.y * s, selected)
                                // The caller has to pass the new list back in as points before the
                                // dot and the text list show the tap.
                                onPointsChange(next)
                                // Picks the first distance in distancesM that has no point in the
                                // new list. For example, with distances 0, 10 and 20 and a point
                                // now at 0, the selection moves to 10. When every distance has a
                                // point, the selection stays put.
                                distancesM.firstOrNull { d -> next.none { it.distM == d } }?.let { selected = it }
                            }
                        }
                        .drawWithContent {
                            drawContent()
                            // This is the inverse of the tap scale. With the same 960/1920 sizes,
                            // s = 0.5, so the stored (200, 100) is drawn at (100, 50).
                            val s = size.width / frame.width
                            points.forEach { p ->
                                drawCircle(Color(0xFFFFA000), 6.dp.toPx(), Offset((p.xPx * s).toFloat(), (p.yPx * s).toFloat()))
                            }
                        },
                )
                // Listed in distance order with coordinates cut to whole pixels, whatever order
                // the taps came in.
                points.sortedBy { it.distM }.forEach { p ->
                    Text(
                        "${SprintSplits.format(p.distM)} m at (${p.xPx.toInt()}, ${p.yPx.toInt()}) px",
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Sends an empty list. The button is shown only while at least one point exists.
                if (points.isNotEmpty()) OutlinedButton(onClick = { onPointsChange(emptyList()) }) { Text("Clear points") }
                when {
                    // A null calibration gets the prompt to tap two marks.
                    calibration == null -> Text(
                        "Tap at least two marks to fit the course line.",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // An unusable fit lists its warnings inline, joined with "; ".
                    !calibration.ok -> Text(
                        "No fit: ${calibration.warnings.joinToString("; ")}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    else -> Text(
                        "Fit ${"%.2f".format(calibration.rmsM)} m RMS over ${points.size} points" +
                            if (calibration.reliable) " — no warnings" else "",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Warnings get their own lines only for a usable fit. For an unusable one they are
                // already in the "No fit" line.
                if (calibration?.ok == true) calibration.warnings.forEach {
                    Text("⚠ $it", style = MaterialTheme.typography.labelLarge)
                }
                // Proposing needs both a usable fit and the foot samples from the start analysis.
                Button(onClick = onPropose, enabled = calibration?.ok == true && hasTrack) {
                    Text("Propose mark crossings")
                }
                // The hint appears whenever there is no track, even before any fit exists.
                if (!hasTrack) Text(
                    "Run “Check start” first: proposals follow the runner's feet from that analysis.",
                    style = MaterialTheme.typography.labelLarge,
                )
                // The count is shown only after a proposal gave at least one crossing.
                if (proposedCount > 0) Text(
                    "$proposedCount crossing(s) proposed — accept each under its mark below.",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
