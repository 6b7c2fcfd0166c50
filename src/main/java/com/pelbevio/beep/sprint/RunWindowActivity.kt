/*
 * Opens a read-only view of one saved sprint run. The run arrives as an intent string extra
 * holding RunWindow.encode output, which is decoded back through SprintRun JSON. Without that
 * extra the activity finishes before setting any content. Otherwise it shows the run id, whether a
 * person reviewed it, the shared RunSummary in a card, and a close button, all in one scrolling
 * column.
 */
package com.pelbevio.beep.sprint

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.ui.theme.BeepTheme

/** Shows a saved sprint run ([EXTRA_WINDOW], a [RunWindow.encode]d window) with its run summary. */
class RunWindowActivity : ComponentActivity() {

    companion object {
        /**
         * The caller must put a RunWindow.encode string under this key.
         */
        const val EXTRA_WINDOW = "sprint_run_window"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, finish() is called and onCreate returns before setContent, so
        // nothing is drawn.
        val run = RunWindow.parseEncoded(intent.getStringExtra(EXTRA_WINDOW) ?: run { finish(); return }).run
        setContent {
            BeepTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The column scrolls so a long summary stays reachable, and the padding sits
                    // inside the scroll.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                        Text("Saved run", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "${run.runId} · " +
                                if (run.reviewedByPerson) "reviewed by a person" else "not yet reviewed by a person",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Spacer(Modifier.height(8.dp))
                        Card(Modifier.fillMaxWidth()) { RunSummary(run) }
                        Spacer(Modifier.height(8.dp))
                        // Close just finishes the activity and saves nothing.
                        OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { finish() }) { Text("Close") }
                    }
                }
            }
        }
    }
}
