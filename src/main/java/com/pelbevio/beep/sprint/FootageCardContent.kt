/*
 * Fills the footage-quality card with the report's grade in lower case, then one line of clip
 * size, frame rate and length. Each note follows, marked ⚠ when its severity is WARN and •
 * otherwise.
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

/** The footage-quality card's body: the grade, its notes and the clip's size, frame rate and length. */
@Composable
fun FootageCardContent(report: FootageQuality.Report, info: FootageInfo) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Footage quality: ${report.grade.name.lowercase()}", style = MaterialTheme.typography.titleMedium)
        // An unknown value (0) reads as "?".
        val size = if (info.shortSide > 0) "${info.widthPx}x${info.heightPx}" else "size ?"
        val fps = if (info.fps > 0) "${"%.0f".format(info.fps)} fps" else "? fps"
        // Milliseconds to seconds with one decimal, e.g. 12345 ms shows as "12.3 s". The frame
        // rate above is rounded to a whole number.
        val length = if (info.durationMs > 0) "${"%.1f".format(info.durationMs / 1000.0)} s" else "? s"
        Text("$size · $fps · $length", style = MaterialTheme.typography.labelLarge)
        report.notes.forEach { n ->
            Text(
                "${if (n.severity == Severity.WARN) "⚠" else "•"} ${n.text}",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
