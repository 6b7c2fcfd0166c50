package com.pelbevio.beep.sprint

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

class SprintCaptureActivity : ComponentActivity() {

    /**
     * Must be assigned before CaptureScreen first composes, because the header and the Running
     * view read it and an unset lateinit throws on access.
     */
    lateinit var marks: List<Double>

    private var previewView: PreviewView? = null

    /**
     * Elapsed-realtime base of the recording; clip times are measured from here, not from the go
     * cue.
     */
    private var recordStartElapsed: Long = 0L

    // Live crossings (clip ms).
    private val liveTaps = mutableStateOf<List<SprintCrossing>>(emptyList())

    private var totalM: Double = 0.0
    private var goDelaySec: Int = 0

    private enum class Phase { Ready, Countdown, Running, Stopping, Review }

    @Composable fun CaptureScreen() {
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c -> PreviewView(c).apply { previewView = this; if (hasCamera()) bindCamera() } }
            )
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Card {
                    Column(Modifier.padding(12.dp)) {
                        Text("${SprintSplits.format(totalM)} m · marks ${marks.joinToString(" · ") { SprintSplits.format(it) }}",
                            style = MaterialTheme.typography.titleMedium)
                        Text("Camera behind/at the start, looking down the course (A→B). " +
                                "App-Measured; splits reviewable, not auto-judged.",
                            style = MaterialTheme.typography.labelLarge)
                        if (statusNote.isNotEmpty()) Text(statusNote, style = MaterialTheme.typography.labelLarge)
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    when (phase) {
                        Phase.Ready -> Button(onClick = { startRun() },
                            enabled = cameraReady, modifier = Modifier.fillMaxWidth()) {
                            Text("Start — go cue in $goDelaySec s (recording)")
                        }
                        Phase.Countdown -> Text(
                            "Get ready… clock starts at the go cue (athlete: wait for the beep)",
                            color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)
                        Phase.Running -> {
                            // Live run time from the record clock since the go cue, so the pre-cue
                            // countdown is not counted. The LaunchedEffect ticks ~20/s to drive both
                            // the run timer and the flag strip.
                            var runMs by remember { mutableLongStateOf(0L) }
                            var clipNowMs by remember { mutableLongStateOf(0L) }
                            // Keyed on Unit, so the loop starts when the Running branch enters
                            // composition and is cancelled when the phase changes. The remembered
                            // times start again from 0 on each run.
                            LaunchedEffect(Unit) {
                                while (true) {
                                    // Current position within the recorded clip (not run time).
                                    clipNowMs = SprintClock.videoMs(SystemClock.elapsedRealtime(), recordStartElapsed)
                                    // Until the go cue fires, no go point is passed, so the clip
                                    // time before the cue is not treated as run time.
                                    runMs = SprintClock.liveRunMs(SystemClock.elapsedRealtime(), recordStartElapsed,
                                        if (goCueFired) goVideoMs else null)
                                    delay(50)
                                }
                            }
                            // Milliseconds shown as seconds to two places, e.g. 9870 ms reads "RUN
                            // 9.87 s".
                            Text("RUN ${"%.2f".format(runMs / 1000.0)} s",
                                color = Color(0xFFFFD700), fontSize = 40.sp)
                            // The shown time is measured from the go cue, not from the start of the clip.
                            Text("Clock started at the go cue (clip ${"%.2f".format(goVideoMs / 1000.0)} s) — countdown not counted",
                                color = Color.White, fontSize = 12.sp)
                            // Next mark to be crossed.
                            val nextGate = marks.getOrNull(liveTaps.value.size)
                            val plan = FlagPoles.flagMarks(totalM, marks)
                            // Crossing clip times keyed by mark.
                            val taps = liveTaps.value.associate { it.markM to it.videoMs }
                            // The flag plan and its state are rebuilt on every recomposition, so
                            // each 50 ms tick redraws the strip.
                            FlagTrackStrip(FlagPoles.liveState(plan, totalM, null, taps, clipNowMs),
                                totalM, clipNowMs)
                            // In-order tap marks so each tap can be audited.
                            Text(liveTaps.value.joinToString("  ") { "${SprintSplits.format(it.markM)} m ${"%.2f".format(it.videoMs / 1000.0)} s" },
                                color = Color.White, fontSize = 16.sp)
                            Spacer(Modifier.height(8.dp))
                            Button(onClick = { tapSplit() },
                                modifier = Modifier.fillMaxWidth().height(140.dp)) {
                                // Once every mark has a tap, getOrNull returns null and the label
                                // falls back to a plain "Tap".
                                Text(if (nextGate != null) "Tap ${SprintSplits.format(nextGate)} m" else "Tap")
                            }
                            Row(Modifier.padding(top = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                OutlinedButton(onClick = { undoTap() }) { Text("Undo last tap") }
                                OutlinedButton(onClick = { stopRecording() }) { Text("Stop") }
                            }
                        }
                        Phase.Stopping -> Text("Saving clip…", color = Color.White, fontSize = 20.sp)
                        // Review draws nothing in this column; only the spacer below it remains.
                        Phase.Review -> Unit
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    companion object
}
