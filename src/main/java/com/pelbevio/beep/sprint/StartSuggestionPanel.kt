/*
 * Draws a scrub-bar overlay of coloured ticks with a playhead, and shows a card that takes a start
 * suggestion through idle, analysing, result and re-check states. ScrubMarkerBar places each tick
 * by its fraction of the clip duration across the padded track. StartSuggestionPanel keeps no
 * state of its own: the caller supplies clip, progress and suggestion, and receives the user's
 * choices through the analyse, cancel, jump and accept callbacks. Accepting only reports a time
 * and a source; applying it is left to the caller.
 */
package com.pelbevio.beep.sprint

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Coloured tick marks over the scrub bar for markers + suggestions + alternatives. */
@Composable
fun ScrubMarkerBar(
    ticks: List<ScrubTick>,
    durMs: Long,
    playheadMs: Long,
    modifier: Modifier = Modifier,
) {
    // The track is inset 12 dp on each side, so w is the canvas width less 24 dp and cy is the
    // vertical centre; at density 1 a 324 px canvas gives pad 12 and w 300.
    Canvas(modifier.fillMaxWidth().height(22.dp)) {
        val pad = 12.dp.toPx()
        val w = size.width - 2 * pad
        val cy = size.height / 2
        // baseline
        drawLine(
            Color(0x33888888), Offset(pad, cy), Offset(pad + w, cy),
            strokeWidth = 2.dp.toPx(),
        )
        // Ticks are drawn in list order, so a later tick at the same x paints over an earlier one.
        ticks.forEach { t ->
            val x = pad + (t.fraction(durMs) * w)
            // Confirmed starts are the tallest and thickest lines and splits are slightly shorter.
            // Both suggestion kinds share one orange ring at the centre, and alternatives are
            // small grey dots. Any other kind falls to the else branch and draws nothing.
            when (t.kind) {
                TickKind.START -> drawLine(
                    Color(0xFF2E9E5B), Offset(x, 2.dp.toPx()), Offset(x, size.height),
                    strokeWidth = 4.dp.toPx(),
                )
                TickKind.SPLIT -> drawLine(
                    Color(0xFF2E7DD6), Offset(x, 4.dp.toPx()), Offset(x, size.height - 2.dp.toPx()),
                    strokeWidth = 3.dp.toPx(),
                )
                TickKind.SUGGESTED_START, TickKind.SUGGESTED_SPLIT -> drawCircle(
                    Color(0xFFFFA000), radius = 7.dp.toPx(), center = Offset(x, cy),
                    style = Stroke(width = 2.5f.dp.toPx()),
                )
                TickKind.ALTERNATIVE -> drawCircle(
                    Color(0xFF999999), radius = 4.dp.toPx(), center = Offset(x, cy),
                )
                else -> Unit
            }
        }
        // Playhead
        val px = pad + (if (durMs > 0) (playheadMs.toFloat() / durMs).coerceIn(0f, 1f) else 0f) * w
        // The playhead position is playheadMs over durMs, clamped to 0..1, so a time past the end
        // sits at the right edge and a zero or negative duration pins it to the left; 1500 of 3000
        // ms on w 300 gives x 162. It is drawn after the ticks so it stays on top.
        drawLine(
            Color.Red.copy(alpha = 0.7f), Offset(px, 0f), Offset(px, size.height),
            strokeWidth = 1.5f.dp.toPx(),
        )
    }
}

/**
 * The suggested-start review panel. Everything here is a *suggestion*: the analysis
 * button runs the detector and shows the suggested start with its confidence; nothing
 * is taken over without an explicit accept.
 */
@Composable
fun StartSuggestionPanel(
    hasClip: Boolean,
    analysing: Float?,            // null = idle, else progress 0..1
    suggestion: StartSuggestion?, // null = not analysed yet
    onAnalyse: () -> Unit,
    onCancel: () -> Unit,
    onAccept: (Long, StartSource) -> Unit,
    onJump: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Start suggestion (unconfirmed)", style = MaterialTheme.typography.titleMedium)
            // The branches are checked in order: a missing clip wins over running analysis, and
            // running analysis wins over any earlier suggestion, so progress is shown even while
            // an old result is still held.
            when {
                !hasClip -> Text(
                    "No clip to analyse.", style = MaterialTheme.typography.labelLarge,
                )
                analysing != null -> {
                    // toInt truncates, so progress 0.456 shows as 45 %.
                    Text(
                        "Analysing clip… ${(analysing * 100).toInt()} %",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    OutlinedButton(onClick = onCancel) { Text("Cancel") }
                }
                suggestion == null -> {
                    Text(
                        "The app can look for the first sustained movement in a steady clip " +
                            "and mark it on the scrub bar. It is only a suggestion — you decide.",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    OutlinedButton(onClick = onAnalyse) { Text("Check start") }
                }
                else -> {
                    // When no start was found, only the notes are shown, joined with "; ". There
                    // is no Jump or Accept, and the alternatives are not listed, though Re-check
                    // still appears.
                    if (suggestion.startMs == null) {
                        Text(
                            "No start found — scrub by hand. ${suggestion.notes.joinToString("; ")}",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        // Milliseconds are shown as seconds to two decimals, so 1234 ms becomes
                        // "1.23". format uses the default locale, so the decimal separator can
                        // differ.
                        val sec = "%.2f".format(suggestion.startMs / 1000.0)
                        // The kind's enum name is lowercased with underscores turned to spaces, so
                        // STANDING_START reads "standing start".
                        Text(
                            "Suggested: $sec s on clip · confidence ${suggestion.confidenceLabel} (heuristic) · " +
                                "${suggestion.kind.name.lowercase().replace('_', ' ')}",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        suggestion.notes.forEach { note ->
                            Text("• $note", style = MaterialTheme.typography.labelLarge)
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(onClick = { onJump(suggestion.startMs) }) { Text("Jump") }
                            // Only a standing start is accepted as AUTO_DETECTED. Every other kind
                            // is handed back as VIDEO_SCRUB.
                            OutlinedButton(onClick = {
                                onAccept(
                                    suggestion.startMs,
                                    if (suggestion.kind == StartKind.STANDING_START)
                                        StartSource.AUTO_DETECTED else StartSource.VIDEO_SCRUB
                                )
                            }) { Text("Accept") }
                        }
                        // This hint is shown for every kind other than a standing start, just
                        // before the alternatives it points to.
                        if (suggestion.kind != StartKind.STANDING_START) {
                            Text(
                                "No standing start here — use a time-from-appearance / pass-by " +
                                    "reference instead:",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // Each alternative gets its own Jump and Accept row. An empty list adds
                        // nothing.
                        suggestion.alternatives.forEach { alt ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The click lambdas are remembered per onJump/onAccept and alt.
                                OutlinedButton(onClick = remember(onJump, alt) {
                                    { onJump(alt.ms) }
                                }) { Text(alternativeLabel(alt)) }
                                OutlinedButton(onClick = remember(onAccept, alt) {
                                    {
                                        // Unlike the main Accept, the source for an alternative
                                        // comes from ScrubMarkers.acceptSource for its kind.
                                        onAccept(alt.ms, ScrubMarkers.acceptSource(alt.kind))
                                    }
                                }) {
                                    Text("Accept")
                                }
                            }
                        }
                    }
                    // Re-check calls the same onAnalyse as the first check, whether or not a start
                    // was found.
                    OutlinedButton(onClick = onAnalyse) { Text("Re-check") }
                }
            }
            // This footer is shown in every state, including when there is no clip.
            Text(
                "Suggestions are never applied automatically and never judged; accepted times " +
                    "are still your review.",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** Jump-button text for an alternative start reference, e.g. "pass-by (peak activity) · 3.20 s". */
private fun alternativeLabel(alt: StartReference): String =
    "${alt.kind.label} · ${"%.2f".format(alt.ms / 1000.0)} s"
