package com.pelbevio.beep.sprint

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

/**
 * Sprint capture activity. The review screen lets a person scrub the recorded
 * clip, set START and each split, and save the reviewed run.
 */
class SprintCaptureActivity : ComponentActivity() {

    companion object

    private var clipFile: File? = null
    private var imported: Boolean = false
    lateinit var marks: List<Double>

    private val liveTaps: MutableState<List<SprintCrossing>> = mutableStateOf(emptyList())
    private var totalM: Double = 0.0

    @Composable
    private fun ReviewScreen() {
        val context = LocalContext.current
        val file = clipFile
        // Needs both the clipOk flag and a file. The file is a snapshot of clipFile taken when
        // this screen composes.
        val hasClip = clipOk && file != null
        val startMs = remember { mutableLongStateOf(goVideoMs) }
        val startSource = remember {
            // Imported clips default START to a scrubbed frame; recorded clips default to the go
            // cue.
            mutableStateOf(if (imported) StartSource.VIDEO_SCRUB else StartSource.GO_CUE)
        }
        val events = remember {
            // Each mark starts with the first live tap whose markM equals it exactly, or null if
            // none was tapped. Later taps on the same mark are ignored. Because this is
            // remembered, it is built once, and later changes to liveTaps do not reach this map.
            mutableStateOf(marks.associateWith { m -> liveTaps.value.firstOrNull { it.markM == m } })
        }
        val pos = remember { mutableLongStateOf(0L) }
        // Starts at 1 rather than 0 so the slider range is never empty before onPrepared reports
        // the real duration.
        val durMs = remember { mutableLongStateOf(1L) }
        val saved = remember { mutableStateOf<SprintRun?>(null) }
        val player = remember { mutableStateOf<MediaPlayer?>(null) }

        /** The view showing the clip. */
        val video = remember { mutableStateOf<VideoView?>(null) }

        /** True while the clip plays; the effect below follows its position. */
        val playing = remember { mutableStateOf(false) }

        /** The start suggestion shown in the panel. */
        val suggestion = remember { mutableStateOf<StartSuggestion?>(null) }

        /** Measured footage info; null keeps the quality card hidden. */
        val footage = remember { mutableStateOf<FootageInfo?>(null) }
        LaunchedEffect(file) { loadFootage(hasClip, file, footage) }

        /** Non-null while an analysis runs (progress 0..1); drives the panel's cancel control. */
        val analysing = remember { mutableStateOf<Float?>(null) }
        // Set by the panel's cancel control and handed to the running analysis, which reads it.
        val cancelAnalysis = remember { mutableStateOf(false) }
        /** Per-frame foot samples from the analysis. */
        val feet = remember { mutableStateOf<List<FootSample>>(emptyList()) }

        // Optional course calibration: points tapped on a still from this clip are
        // fitted once there are at least two of them.
        val calFrame = remember { mutableStateOf<ImageBitmap?>(null) }
        val calPoints = remember { mutableStateOf<List<CalibrationPoint>>(emptyList()) }
        // Keyed by mark distance in metres. The Accept buttons below only appear for marks present
        // here.
        val suggestedSplits = remember { mutableStateOf<Map<Double, SprintCrossing>>(emptyMap()) }
        // Recomputed only when the points or the still change. With no still, or fewer than two
        // points, there is no calibration.
        val calibration = remember(calPoints.value, calFrame.value) {
            val frame = calFrame.value
            if (frame == null || calPoints.value.size < 2) null
            else CourseCalibration.fit(calPoints.value, frame.width, totalM)
        }

        val scope = rememberCoroutineScope()

        // Playback follower: re-runs whenever `playing` toggles and tracks the
        // clip position once per frame while the flag is set.
        LaunchedEffect(playing.value) {
            while (playing.value) {
                val v = video.value
                // If the view is gone or has stopped on its own, clearing the flag restarts this
                // effect, which then exits at once. Without this the loop would keep polling a
                // stopped player.
                if (v == null || !v.isPlaying) { playing.value = false; break }
                pos.longValue = v.currentPosition.toLong()
                // Suspends until the next frame, so the position is read at most once per frame
                // instead of in a busy loop.
                withFrameMillis { }
            }
        }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Review run — App-Measured", style = MaterialTheme.typography.titleLarge)
            Text(
                "Scrub the clip and set START (first movement, or keep the go cue) and each split " +
                    "to the frame you see. Splits are reviewable, not auto-judged.",
                style = MaterialTheme.typography.labelLarge,
            )
            // The status line is shown only when the note is non-empty.
            val note = statusNote
            if (note.isNotEmpty()) Text(note, style = MaterialTheme.typography.labelLarge)

            Spacer(Modifier.height(8.dp))

            if (hasClip) {
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoPath(file?.path)
                            // Seeks go through this player, so any seek before the clip is
                            // prepared does nothing.
                            setOnPreparedListener { mp ->
                                player.value = mp
                                durMs.longValue = mp.duration.toLong()
                            }
                            // Clears the flag when playback ends, so the follower loop stops and
                            // the button reads Play again.
                            setOnCompletionListener { playing.value = false }
                            video.value = this
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                )
                // Pauses first so the follower loop cannot overwrite the scrubbed position. The
                // destination is clamped to 0..duration before seeking.
                Slider(
                    value = pos.longValue.toFloat(),
                    onValueChange = {
                        playing.value = false
                        video.value?.pause()
                        val dest = it.toLong().coerceIn(0L, durMs.longValue)
                        player.value?.seekTo(dest.toInt())
                        pos.longValue = dest
                    },
                    valueRange = 0f..durMs.longValue.toFloat(),
                )
                Text(
                    "Clip position ${"%.2f".format(pos.longValue / 1000.0)} s",
                    style = MaterialTheme.typography.labelLarge,
                )

                // Marker strip on the clip-position axis: accepted start and splits,
                // plus the suggested ones.
                ScrubMarkerBar(
                    ScrubMarkers.build(
                        startVideoMs = startMs.longValue,
                        splitsVideoMs = events.value.values.filterNotNull()
                            .associate { it.markM to it.videoMs },
                        suggestion = suggestion.value,
                        suggestedSplitsVideoMs = suggestedSplits.value.mapValues { it.value.videoMs },
                    ),
                    durationMs = durMs.longValue,
                    positionMs = pos.longValue,
                )

                // Flag track for the current clip position.
                val phase = FlagPoles.reviewState(
                    marksM = FlagPoles.flagMarks(totalM, marks),
                    totalM = totalM,
                    splitsVideoMs = events.value.values.filterNotNull()
                        .associate { it.markM to it.videoMs },
                    clipPositionMs = pos.longValue,
                )
                FlagTrackStrip(
                    phase = phase, totalM = totalM, clipPositionMs = pos.longValue,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // All four step buttons pass 30.0 to ReviewTimes.frameStepMs. Each pauses
                    // playback and clamps the result to the clip, so a step before 0 lands on 0
                    // and a step past the end lands on the duration.
                    OutlinedButton(onClick = {
                        playing.value = false
                        video.value?.pause()
                        val dest = (pos.longValue + ReviewTimes.frameStepMs(-10, 30.0))
                            .coerceIn(0L, durMs.longValue)
                        player.value?.seekTo(dest.toInt())
                        pos.longValue = dest
                    }) { Text("-10 frames") }
                    OutlinedButton(onClick = {
                        playing.value = false
                        video.value?.pause()
                        val dest = (pos.longValue + ReviewTimes.frameStepMs(-1, 30.0))
                            .coerceIn(0L, durMs.longValue)
                        player.value?.seekTo(dest.toInt())
                        pos.longValue = dest
                    }) { Text("-1 frame") }
                    // Setting the flag to true restarts the follower effect, so the slider tracks
                    // playback.
                    OutlinedButton(onClick = {
                        playing.value = if (playing.value) {
                            video.value?.pause(); false
                        } else {
                            video.value?.start(); true
                        }
                    }) { Text(if (playing.value) "Pause" else "Play") }
                    OutlinedButton(onClick = {
                        playing.value = false
                        video.value?.pause()
                        val dest = (pos.longValue + ReviewTimes.frameStepMs(1, 30.0))
                            .coerceIn(0L, durMs.longValue)
                        player.value?.seekTo(dest.toInt())
                        pos.longValue = dest
                    }) { Text("+1 frame") }
                    OutlinedButton(onClick = {
                        playing.value = false
                        video.value?.pause()
                        val dest = (pos.longValue + ReviewTimes.frameStepMs(10, 30.0))
                            .coerceIn(0L, durMs.longValue)
                        player.value?.seekTo(dest.toInt())
                        pos.longValue = dest
                    }) { Text("+10 frames") }
                }
            } else {
                Text(
                    "No clip available — you can still nudge the tapped times.",
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            Spacer(Modifier.height(8.dp))

            // Footage quality card, shown once the footage info is known.
            footage.value?.let { f ->
                val track = if (feet.value.size >= 6) suggestion.value?.startMs?.let { s ->
                    FootageQuality.trackCoverage(feet.value, s, feet.value.last().tMs)
                } else null
                val report = FootageQuality.assess(
                    footage = f,
                    vibrationFraction = suggestion.value?.shakeFraction,
                    trackCoverage = track,
                )
                Card(Modifier.fillMaxWidth()) { FootageCardContent(report, f) }
                Spacer(Modifier.height(8.dp))
            }

            val analysingNow = analysing.value
            StartSuggestionPanel(
                hasClip = hasClip,
                analysingProgress = analysingNow,
                suggestion = suggestion.value,
                onSuggest = { scope.launchAnalysis(file, cancelAnalysis, analysing, feet, suggestion) },
                onCancelAnalysis = { cancelAnalysis.value = true },
                onEdit = { ms, source ->
                    startMs.longValue = ms
                    startSource.value = source
                },
                onUseAudioTime = { videoMs ->
                    playing.value = false
                    video.value?.pause()
                    val dest = videoMs.coerceIn(0L, durMs.longValue)
                    player.value?.seekTo(dest.toInt())
                    pos.longValue = dest
                },
            )

            // Course calibration on a still from this clip.
            if (hasClip) {
                Spacer(Modifier.height(8.dp))
                CalibrationPanel(
                    calFrame.value,
                    listOf(0.0) + marks,
                    calPoints.value,
                    calibration,
                    feet.value.size >= 6,
                    suggestedSplits.value.size,
                    {
                        calibrationApply(file, scope, pos, calFrame, calPoints, suggestedSplits)
                    },
                    { calPoints.value = it },
                    {
                        calibrationAccept(calibration, feet, suggestedSplits)
                    },
                )
            }

            Spacer(Modifier.height(12.dp))

            // START row.
            EventRow(
                label = "START (${startSource.value.label})",
                videoMs = startMs.longValue,
                hasClip = hasClip,
                onGoTo = { pos.longValue = startMs.longValue; startSource.value = StartSource.GO_CUE },
                onSet = {
                    startMs.longValue = it
                    startSource.value = StartSource.VIDEO_SCRUB
                },
            )

            // One row per mark: the tapped/detected time, nudgeable.
            for (m in marks) {
                val c = events.value[m]
                EventRow(
                    label = "${SprintSplits.format(m)} m" +
                        (if (c == null) " (not set)" else " · ${c.source.id}"),
                    videoMs = c?.videoMs,
                    hasClip = hasClip,
                    onGoTo = { pos.longValue = events.value[m]?.videoMs ?: pos.longValue },
                    onSet = { newMs ->
                        events.value = events.value.toMutableMap().also { it[m] = SprintCrossing.Tap(newMs, m) }
                        pos.longValue = newMs
                    },
                )
                // Accepting stores the suggested crossing as it is, including its own source, in
                // place of the current one.
                suggestedSplits.value[m]?.let { s ->
                    OutlinedButton(onClick = {
                        events.value = events.value.toMutableMap().also { it[m] = s }
                    }) { Text("Accept suggestion (${"%.2f".format(s.videoMs / 1000.0)} s)") }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Summary derived from the current reviewed times.
            val run = draft(
                hasClip, file, calibration, events, startMs, startSource,
                calPoints, footage, feet, false,
            )
            // The preview passes false as draft's last argument. Save builds its own run with true
            // and does not reuse this one.
            Card(Modifier.fillMaxWidth()) { RunSummary(run) }

            Spacer(Modifier.height(12.dp))

            // After a save, the Save button is replaced by controls for the stored run.
            val s = saved.value
            if (s == null) {
                // Saving is allowed only once the draft has at least one split.
                val canSave = run.splits.isNotEmpty()
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSave,
                    onClick = {
                        val r = draft(
                            hasClip, file, calibration, events, startMs, startSource,
                            calPoints, footage, feet, true,
                        )
                        saveRun(r)
                        saved.value = r
                    },
                ) { Text("Save run") }
            } else {
                Text("Saved (App-Measured, person-reviewed).", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val window = RunWindow.parseEncoded(encodeRun(s))
                        context.startActivity(
                            android.content.Intent(context, RunWindowActivity::class.java)
                                .putExtra(RunWindowActivity.EXTRA_WINDOW, RunWindow.encode(window))
                        )
                    },
                ) { Text("Open saved run") }
                // RESULT_OK is only ever returned from here, after a save.
                Button(modifier = Modifier.fillMaxWidth(), onClick = { setResult(RESULT_OK); finish() }) { Text("Done") }
            }
            // Returns RESULT_CANCELED even when a run has already been saved.
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { setResult(RESULT_CANCELED); finish() }) {
                Text(if (saved.value == null) "Cancel" else "Close")
            }
        }
    }

}
