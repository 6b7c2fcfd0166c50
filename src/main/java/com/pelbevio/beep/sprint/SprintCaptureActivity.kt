/*
 * Drives a sprint timing run from camera recording through to a saved run that a person has
 * reviewed. onCreate reads the course and run settings from the intent. It then either loads an
 * imported clip straight into review, or asks for camera and microphone access and binds CameraX
 * once the preview view exists. A run passes through Ready, Countdown, Running, Stopping and
 * Review: recorder events keep a clip-time anchor current, the go cue and each manual tap are
 * stamped in clip time, and the Finalize event decides whether the clip is usable. The review
 * screen keeps its own remembered state for scrubbing, start suggestions, calibration and edited
 * crossings. draft turns that state into a SprintRun, and saveRun writes it as JSON files plus an
 * index entry.
 */
package com.pelbevio.beep.sprint

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pelbevio.beep.ar.optiona.RecordingCamera
import com.pelbevio.beep.ar.optiona.RecordingOrientation
import com.pelbevio.beep.audio.BeepTonePlayer
import com.pelbevio.beep.audio.BeepVolumePrefs
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.ui.theme.BeepTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sprint capture activity. The review screen lets a person scrub the recorded
 * clip, set START and each split, and save the reviewed run.
 */
class SprintCaptureActivity : ComponentActivity() {

    /**
     * Intent extra keys read in onCreate and bindCamera; EXTRA_IMPORT_PATH switches the screen to
     * the imported-clip path.
     */
    companion object {
        const val EXTRA_AR_M = "sprint_ar_m"
        const val EXTRA_FRONT = "sprint_front_camera"
        const val EXTRA_GO_DELAY = "sprint_go_delay"
        const val EXTRA_IMPORT_PATH = "sprint_import_path"
        const val EXTRA_MARKS = "sprint_marks"
        const val EXTRA_TAPE_M = "sprint_tape_m"
        const val EXTRA_TOTAL_M = "sprint_total_m"
    }

    // The five phases of the capture screen.
    private enum class Phase { Ready, Countdown, Running, Stopping, Review }

    /**
     * Main-thread handler that carries the delayed go cue and the delayed stop, so onDestroy can
     * cancel both with one call.
     */
    private val main = Handler(Looper.getMainLooper())

    // Last reported device orientation in degrees; written by the orientation
    // listener, read when a run starts.
    @Volatile internal var deviceDegrees = 0
    /**
     * Created lazily on first use in onCreate, where it is enabled only if the device can report
     * orientation; onDestroy disables it.
     */
    private val orientationListener by lazy { SprintCaptureOrientationListener(this) }

    /**
     * Compose state, so each phase change recomposes SprintCaptureContent and switches between the
     * capture and review screens.
     */
    private var phase by mutableStateOf(Phase.Ready)
    /**
     * Becomes true only after bindCamera binds successfully, and enables the Start button.
     */
    private var cameraReady by mutableStateOf(false)
    /**
     * Shown on both screens when it is not empty; camera, import and clip-save messages all go
     * here.
     */
    private var statusNote by mutableStateOf("")

    // Video time of the go cue; 0 for an imported clip.
    private var goVideoMs by mutableLongStateOf(0L)
    /**
     * Set only by goCue and cleared by startRun, so it tells the live timer whether goVideoMs
     * belongs to the current run.
     */
    private var goCueFired by mutableStateOf(false)

    // Whether the finalised clip was saved and is non-empty.
    private var clipOk by mutableStateOf(false)

    // Manual-tap crossings, in order (live crossings, clip ms).
    private val liveTaps = mutableStateOf<List<SprintCrossing>>(emptyList())

    // Set for an imported clip, which has no go cue or live taps.
    private var imported = false

    // Live recording (camera path only).
    private var recording: Recording? = null
    /**
     * Set only after a successful bind; startRun returns early while it is null.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    private var previewView: PreviewView? = null
    /**
     * Elapsed-realtime anchor for clip time zero, rewritten on the recorder's Start and Status
     * events; videoMs converts now minus this anchor into a clip position.
     */
    private var recordStartElapsed = 0L
    /**
     * On the camera path this is a new timestamped file for each run; on the import path it is the
     * imported file.
     */
    private var clipFile: File? = null

    // Run config from the launching intent.
    private var totalM = SprintSettings.DEFAULT_TOTAL_M
    /**
     * Normalised against totalM in onCreate; the index of the next tap in liveTaps selects the
     * mark it records.
     */
    private lateinit var marks: List<Double>
    private var goDelaySec = SprintSettings.DEFAULT_GO_DELAY_SEC

    // Optional distances from the intent; null when absent.
    private var arM: Double? = null
    private var tapeM: Double? = null

    /**
     * Runs after the permission dialog. Binding still needs previewView, so bindCamera returns
     * early if the view is not composed yet, and the view's factory binds instead.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (hasCamera()) bindCamera() else statusNote = "Camera permission needed to record the run."
    }

    private fun hasCamera(): Boolean = ContextCompat.checkSelfPermission(
        this, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    private fun hasMic(): Boolean = ContextCompat.checkSelfPermission(
        this, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The order matters: run config and the import decision are set before setContent, so the
     * first composition already shows the right phase.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation tracking starts before any run, so deviceDegrees holds a recent value when
        // startRun sets the target rotation.
        if (orientationListener.canDetectOrientation()) orientationListener.enable()
        super.onCreate(savedInstanceState)
        totalM = intent.getDoubleExtra(EXTRA_TOTAL_M, SprintSettings.DEFAULT_TOTAL_M)
        // Marks decoded from the intent string are normalised against the total distance, and the
        // rest of the screen works only on this result.
        marks = SprintSplits.normalise(
            SprintSettingsCodec.decodeMarks(intent.getStringExtra(EXTRA_MARKS)), totalM
        )
        // The go delay is clamped to 1..10 seconds; for example, 0 becomes 1 and 15 becomes 10.
        goDelaySec = intent.getIntExtra(EXTRA_GO_DELAY, SprintSettings.DEFAULT_GO_DELAY_SEC).coerceIn(1, 10)
        // NaN is the missing-extra default, so an absent distance becomes null instead of a
        // number.
        arM = intent.getDoubleExtra(EXTRA_AR_M, Double.NaN).let { if (it.isNaN()) null else it }
        tapeM = intent.getDoubleExtra(EXTRA_TAPE_M, Double.NaN).let { if (it.isNaN()) null else it }

        // An imported clip skips the camera entirely and goes straight to Review.
        val importedFile = intent.getStringExtra(EXTRA_IMPORT_PATH)?.let { File(it).takeIf { f -> f.exists() && f.length() > 0 } }
        // A path to a missing or empty file falls through to the camera path below.
        if (importedFile != null) {
            this.imported = true
            clipFile = importedFile
            clipOk = true
            goVideoMs = 0L
            phase = Phase.Review
            statusNote = "Imported video — there is no go cue. Set START by scrubbing, or tap “Suggest start from video” and accept it."
        } else {
            // Only permissions not yet granted are requested. When both are already held, no
            // dialog appears and the preview factory binds the camera directly.
            val need = buildList {
                if (!hasCamera()) add(Manifest.permission.CAMERA)
                if (!hasMic()) add(Manifest.permission.RECORD_AUDIO)
            }
            if (need.isNotEmpty()) permissions.launch(need.toTypedArray())
        }
        setContent {
            BeepTheme { SprintCaptureContent() }
        }
    }

    /**
     * Clears pending go-cue and stop callbacks so they cannot run after destruction, and stops any
     * recording still in progress.
     */
    override fun onDestroy() {
        orientationListener.disable()
        main.removeCallbacksAndMessages(null)
        recording?.stop()
        super.onDestroy()
    }

    /**
     * Needs previewView, because the preview's surface provider comes from it; both the permission
     * callback and the view factory may call this.
     */
    private fun bindCamera() {
        val pv = previewView ?: return
        // The provider future completes on the main executor below, so the bind and the state
        // writes happen on the main thread.
        val providerF = ProcessCameraProvider.getInstance(this)
        providerF.addListener({
            val provider = providerF.get()
            // HD is requested first; the fallback accepts a lower quality, or failing that a
            // higher one, when the camera lacks HD.
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
            // HD, falling back to the nearest supported quality.
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)))
                .build()
            // Output wraps the recorder, and startRun later prepares each recording from it.
            val vc = VideoCapture.withOutput(recorder)
            try {
                // Unbinding first lets a second call (from the permission callback and the
                // factory) rebind without duplicate use cases.
                provider.unbindAll()
                // Back camera unless the intent or the saved preference asks for the front one.
                val useFront = intent.getBooleanExtra(EXTRA_FRONT, false) ||
                    getSharedPreferences("beep_sprint", MODE_PRIVATE).getBoolean("rec_camera_front", false)
                // The front camera is chosen if either the intent extra or the saved preference
                // asks for it.
                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                if (useFront) statusNote = RecordingCamera.overlayNote(true)
                provider.bindToLifecycle(this, selector, preview, vc)
                // Published only after bindToLifecycle succeeds, so a failed bind leaves Start
                // disabled.
                videoCapture = vc
                cameraReady = true
                // The front camera's overlay note stays up once bound.
                if (!useFront) statusNote = ""
            } catch (e: Exception) {
                // Any bind failure is shown to the user, and cameraReady stays false.
                statusNote = "Camera could not start: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // --- Run control -----------------------------------------------------

    private fun startRun() {
        // Start is enabled only when the camera is ready, so this guard covers calls that arrive
        // before binding.
        val vc = videoCapture ?: return
        // Orient the clip to match how the device is currently held.
        vc.targetRotation = RecordingOrientation.surfaceRotationFor(deviceDegrees)
        // Resets per-run state so taps, the cue flag and clip status from an earlier attempt do
        // not carry over.
        liveTaps.value = emptyList()
        goCueFired = false
        clipOk = false
        // The file name uses wall-clock millis, so each run writes a separate file in the sprint
        // directory.
        val file = File(sprintDir(this), "clip_${System.currentTimeMillis()}.mp4")
        clipFile = file
        var pending = vc.output.prepareRecording(
            this, FileOutputOptions.Builder(file).build()
        )
        // Audio is recorded only if the microphone permission was granted; otherwise the clip is
        // silent.
        if (hasMic()) pending = pending.withAudioEnabled()
        // Countdown starts before the recorder reports Start; the go cue timer itself begins only
        // on the Start event.
        phase = Phase.Countdown
        statusNote = "Get ready…"
        // Events arrive on the main executor, so they can write Compose state and post to the
        // handler directly.
        recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
            when (event) {
                is VideoRecordEvent.Start ->
                    // Anchor the video's time origin to elapsed realtime.
                    recordStartElapsed = SprintClock.originElapsedMs(
                        SystemClock.elapsedRealtime(),
                        event.recordingStats.recordedDurationNanos
                    ).also {
                        // The countdown is measured from the recorder's Start event, not from the
                        // button press; for example, a go delay of 3 s posts the cue 3000 ms after
                        // Start.
                        val countdown = goDelaySec * 1000L
                        // Fire the go cue once the countdown has elapsed.
                        main.postDelayed({ goCue() }, countdown)
                    }
                // Refresh the time origin on every status update.
                is VideoRecordEvent.Status ->
                    recordStartElapsed = SprintClock.originElapsedMs(
                        SystemClock.elapsedRealtime(),
                        event.recordingStats.recordedDurationNanos
                    )
                is VideoRecordEvent.Finalize -> {
                    // A clip counts as usable only with no finalize error, an existing file and a
                    // non-zero length.
                    clipOk = !event.hasError() && file.exists() && file.length() > 0
                    // Without a usable clip, review still opens with the tapped times, and the
                    // note gives the cause.
                    if (!clipOk) {
                        val cause = event.cause?.message ?: "error"
                        statusNote = "Clip not saved ($cause) — times can still be reviewed."
                    }
                    // Review is entered here whether or not the clip was saved; this is the usual
                    // exit from Stopping.
                    phase = Phase.Review
                }
            }
        }
    }

    /** The go cue: stamp its video time and start accepting split taps. */
    private fun goCue() {
        // The cue is dropped if the phase already left Countdown, for example when a finalize
        // error moved the screen to Review first.
        if (phase != Phase.Countdown) return
        // Audible cue at the moment go is stamped, using the saved volume prefs.
        val vp = BeepVolumePrefs(this)
        BeepTonePlayer.play(vp.sound, vp.gain)
        // The cue is stamped in clip time using the current anchor; review later uses it as the
        // default START.
        goVideoMs = SprintClock.videoMs(SystemClock.elapsedRealtime(), recordStartElapsed)
        goCueFired = true
        phase = Phase.Running
        statusNote = ""
    }

    /**
     * Records the next mark's crossing at the current clip time; taps are assigned to marks
     * strictly in order.
     */
    private fun tapSplit() {
        // Taps outside Running are ignored, including during the countdown before the go cue.
        if (phase != Phase.Running) return
        // Once every mark has a tap, further taps are ignored.
        if (liveTaps.value.size >= marks.size) return
        // Uses the same clock conversion as goCue, so split and start times share one clip
        // timeline.
        val tVideo = SprintClock.videoMs(SystemClock.elapsedRealtime(), recordStartElapsed)
        // For marks 10, 20 and 30, the first tap records mark 10 and the third records mark 30,
        // which fills the list and schedules the stop.
        liveTaps.value = liveTaps.value + SprintCrossing(
            marks[liveTaps.value.size], tVideo,
            CrossingSource.MANUAL_TAP, false
        )
        // After the last mark the run is done: stop after a short beat.
        if (liveTaps.value.size == marks.size) stopRecording(afterMs = 1500L)
    }

    /**
     * Removes only the most recent tap; the next tap then reuses that mark.
     */
    private fun undoTap() {
        if (phase == Phase.Running) liveTaps.value = liveTaps.value.dropLast(1)
    }

    /**
     * Stops the recording after afterMs. The phase changes at once, so the Running controls
     * disappear during the wait.
     */
    private fun stopRecording(afterMs: Long = 0L) {
        // The guard makes a second stop (a Stop press after the last tap, for example) a no-op.
        if (phase == Phase.Stopping || phase == Phase.Review) return
        phase = Phase.Stopping
        // The delay lets the recording run on past the last crossing for the given time, 1500 ms
        // after the final tap.
        main.postDelayed({
            // With no recording there is no Finalize event, so Review is entered directly.
            val rec = recording ?: run { phase = Phase.Review; return@postDelayed }
            rec.stop()  // Finalize event moves to Review once the file is written
        }, afterMs)
    }

    /**
     * Chooses the screen from phase alone; every phase except Review shares the capture screen.
     */
    @Composable
    private fun SprintCaptureContent() {
        Surface(modifier = Modifier.fillMaxSize()) {
            when (phase) {
                Phase.Review -> ReviewScreen()
                else -> CaptureScreen()
            }
        }
    }

    /**
     * Camera preview with the run card on top and phase-specific controls at the bottom.
     */
    @Composable fun CaptureScreen() {
        Box(Modifier.fillMaxSize()) {
            // The factory runs once per view creation; it publishes previewView so bindCamera can
            // attach to it, and binds at once if permission is already granted.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c -> PreviewView(c).apply { previewView = this; if (hasCamera()) bindCamera() } }
            )
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Card {
                    Column(Modifier.padding(12.dp)) {
                        // Course summary: total distance and the normalised marks.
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
                        // Enabled only after the camera is bound.
                        Phase.Ready -> Button(onClick = { startRun() },
                            enabled = cameraReady, modifier = Modifier.fillMaxWidth()) {
                            Text("Start — go cue in $goDelaySec s (recording)")
                        }
                        Phase.Countdown -> Text(
                            "Get ready… clock starts at the go cue (athlete: wait for the beep)",
                            color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)
                        // While Running, goCueFired is always set, because goCue sets it together
                        // with this phase.
                        Phase.Running -> {
                            // Live run time from the record clock since the go cue, so the pre-cue
                            // countdown is not counted. The LaunchedEffect ticks ~20/s to drive both
                            // the run timer and the flag strip.
                            var runMs by remember { mutableLongStateOf(0L) }
                            var clipNowMs by remember { mutableLongStateOf(0L) }
                            // Keyed on Unit, so the loop starts when the Running branch enters
                            // composition and is cancelled when the phase leaves Running.
                            LaunchedEffect(Unit) {
                                while (true) {
                                    // Current position within the recorded clip (not run time).
                                    clipNowMs = SprintClock.videoMs(SystemClock.elapsedRealtime(), recordStartElapsed)
                                    runMs = SprintClock.liveRunMs(SystemClock.elapsedRealtime(), recordStartElapsed,
                                        if (goCueFired) goVideoMs else null)
                                    // A 50 ms delay gives about 20 updates a second.
                                    delay(50)
                                }
                            }
                            Text("RUN ${"%.2f".format(runMs / 1000.0)} s",
                                color = Color(0xFFFFD700), fontSize = 40.sp)
                            // The shown time is measured from the go cue, not from the start of the clip.
                            Text("Clock started at the go cue (clip ${"%.2f".format(goVideoMs / 1000.0)} s) — countdown not counted",
                                color = Color.White, fontSize = 12.sp)
                            // Next mark to be crossed.
                            val nextGate = marks.getOrNull(liveTaps.value.size)
                            // Flag plan for the course, recomputed on each recomposition of this
                            // branch.
                            val plan = FlagPoles.flagMarks(totalM, marks)
                            // Crossing clip times keyed by mark.
                            val taps = liveTaps.value.associate { it.markM to it.videoMs }
                            // Tapped marks are shown against the current clip position; the null
                            // argument leaves that input unset.
                            FlagTrackStrip(FlagPoles.liveState(plan, totalM, null, taps, clipNowMs),
                                totalM, clipNowMs)
                            // In-order tap marks so each tap can be audited.
                            Text(liveTaps.value.joinToString("  ") { "${SprintSplits.format(it.markM)} m ${"%.2f".format(it.videoMs / 1000.0)} s" },
                                color = Color.White, fontSize = 16.sp)
                            Spacer(Modifier.height(8.dp))
                            // The large tap target records the crossing for the mark named on it.
                            Button(onClick = { tapSplit() },
                                modifier = Modifier.fillMaxWidth().height(140.dp)) {
                                Text(if (nextGate != null) "Tap ${SprintSplits.format(nextGate)} m" else "Tap")
                            }
                            Row(Modifier.padding(top = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                OutlinedButton(onClick = { undoTap() }) { Text("Undo last tap") }
                                // Stop with no delay; review then shows whatever taps were
                                // recorded.
                                OutlinedButton(onClick = { stopRecording() }) { Text("Stop") }
                            }
                        }
                        // Shown until the Finalize event moves the screen to Review.
                        Phase.Stopping -> Text("Saving clip…", color = Color.White, fontSize = 20.sp)
                        Phase.Review -> Unit
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    /**
     * Review state is held in unkeyed remember calls, so each value is seeded once when review
     * first composes and is then changed only by the controls below.
     */
    @Composable
    private fun ReviewScreen() {
        val context = LocalContext.current
        // Copied once per composition so the null check below applies to a stable value.
        val file = clipFile
        // Playback, scrubbing, footage probing and calibration are all gated on this.
        val hasClip = clipOk && file != null
        // START defaults to the go cue's clip time, which is 0 for an imported clip.
        val startMs = remember { mutableLongStateOf(goVideoMs) }
        // Imported clips have no cue, so their START is treated as set by scrubbing from the
        // beginning.
        val startSource = remember {
            mutableStateOf(if (imported) StartSource.VIDEO_SCRUB else StartSource.GO_CUE)
        }
        // One entry per mark, seeded from the first live tap on that mark; marks never tapped map
        // to null and show as not set.
        val events = remember {
            mutableStateOf(marks.associateWith { m -> liveTaps.value.firstOrNull { it.markM == m } })
        }
        // Playhead in clip milliseconds, shared by the slider, the marker strip, the flags and
        // "Set here".
        val pos = remember { mutableLongStateOf(0L) }
        // Starts at 1 so the slider range stays non-empty until the player reports the real
        // duration.
        val durMs = remember { mutableLongStateOf(1L) }
        // Holds the run once saved; this switches the bottom controls from Save to Open, Done and
        // Close.
        val saved = remember { mutableStateOf<SprintRun?>(null) }
        // The MediaPlayer from the prepared callback; seeks go through it, while play and pause go
        // through the VideoView.
        val player = remember { mutableStateOf<MediaPlayer?>(null) }

        /** The view showing the clip. */
        val video = remember { mutableStateOf<VideoView?>(null) }

        /** True while the clip plays; the effect below follows its position. */
        val playing = remember { mutableStateOf(false) }

        /** The start suggestion shown in the panel. */
        val suggestion = remember { mutableStateOf<StartSuggestion?>(null) }

        /** Measured footage info; null keeps the quality card hidden. */
        val footage = remember { mutableStateOf<FootageInfo?>(null) }
        // Re-keyed on the file, so footage is probed once for this clip, off the main thread.
        LaunchedEffect(file) { loadFootage(hasClip, file, footage) }

        /** Non-null while an analysis runs (progress 0..1); drives the panel's cancel control. */
        val analysing = remember { mutableStateOf<Float?>(null) }
        // Cancel flag shared with the analysis action; the cancel action sets it.
        val cancelAnalysis = remember { mutableStateOf(false) }
        /** Per-frame foot samples from the analysis. */
        val feet = remember { mutableStateOf<List<FootSample>>(emptyList()) }

        // Optional course calibration: points tapped on a still from this clip are
        // fitted once there are at least two of them.
        val calFrame = remember { mutableStateOf<ImageBitmap?>(null) }
        val calPoints = remember { mutableStateOf<List<CalibrationPoint>>(emptyList()) }
        // Crossings proposed from calibration, keyed by mark; cleared whenever a new still is
        // grabbed.
        val suggestedSplits = remember { mutableStateOf<Map<Double, SprintCrossing>>(emptyMap()) }
        // Refitted whenever the points or the still change; fewer than two points, or no still,
        // gives null.
        val calibration = remember(calPoints.value, calFrame.value) {
            val frame = calFrame.value
            if (frame == null || calPoints.value.size < 2) null
            else CourseCalibration.fit(calPoints.value, frame.width.toDouble(), totalM)
        }

        // Scope tied to this composition, used for the analysis and for grabbing stills.
        val scope = rememberCoroutineScope()

        // Playback follower: re-runs whenever `playing` toggles and tracks the
        // clip position once per frame while the flag is set.
        LaunchedEffect(playing.value) {
            // The loop runs only while the flag is set; turning it off cancels this effect and
            // starts a new one that exits at once.
            while (playing.value) {
                val v = video.value
                // Playback that stopped by itself (end of clip, or a missing view) clears the
                // flag, which ends the loop.
                if (v == null || !v.isPlaying) { playing.value = false; break }
                pos.longValue = v.currentPosition.toLong()
                // Suspends until the next frame, so the position updates once per frame.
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
            // Status note from capture or import, such as a clip-save failure or a bad still read.
            val note = statusNote
            if (note.isNotEmpty()) Text(note, style = MaterialTheme.typography.labelLarge)

            Spacer(Modifier.height(8.dp))

            if (hasClip) {
                // The view is created once; its prepared callback supplies the duration and the
                // player used for seeking.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoPath(file?.path)
                            // Duration from the player sets the slider's upper bound; until then
                            // seeks clamp to 1 ms.
                            setOnPreparedListener { mp ->
                                player.value = mp
                                durMs.longValue = mp.duration.toLong()
                            }
                            // End of playback clears the flag, so the button reads Play again.
                            setOnCompletionListener { playing.value = false }
                            video.value = this
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                )
                // Dragging pauses playback, then seeks and moves the playhead to the clamped
                // position.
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
                        startMs = startMs.longValue,
                        splits = events.value.values.filterNotNull()
                            .associate { it.markM to it.videoMs },
                        suggestion = suggestion.value,
                        suggestedSplits = suggestedSplits.value.mapValues { it.value.videoMs },
                    ),
                    durMs = durMs.longValue,
                    playheadMs = pos.longValue,
                )

                // Flag track for the current clip position.
                val flags = FlagPoles.reviewState(
                    flagMarks = FlagPoles.flagMarks(totalM, marks),
                    totalM = totalM,
                    splitClipMs = events.value.values.filterNotNull()
                        .associate { it.markM to it.videoMs },
                    playheadMs = pos.longValue,
                )
                // Flag states at the playhead, built from the splits accepted so far.
                FlagTrackStrip(
                    flags = flags, totalM = totalM, nowMs = pos.longValue,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each frame-step button pauses, then moves the playhead by a frame step
                    // clamped to 0..durMs, so steps past either end stop at the end.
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
                    // Toggles playback, and the new flag value restarts the follower effect above.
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
                // Without a clip, the rows below offer only the ±50 ms nudges.
                Text(
                    "No clip available — you can still nudge the tapped times.",
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            Spacer(Modifier.height(8.dp))

            // Footage quality card, shown once the footage info is known.
            footage.value?.let { f ->
                val track = if (feet.value.size >= 6) suggestion.value?.startMs?.let { s ->
                    FootageQuality.trackCoverage(feet.value, s.toDouble(), feet.value.last().tMs)
                } else null
                // Track coverage is assessed only once there are at least 6 foot samples and a
                // suggested start; it covers the span from that start to the last sample's time.
                val report = FootageQuality.assess(
                    info = f,
                    shakeFraction = suggestion.value?.shakeFraction,
                    trackCoverage = track,
                )
                Card(Modifier.fillMaxWidth()) { FootageCardContent(report, f) }
                Spacer(Modifier.height(8.dp))
            }

            // Accepting a suggestion sets START and its source together; Jump pauses and seeks
            // like the slider does.
            StartSuggestionPanel(
                hasClip = hasClip,
                analysing = analysing.value,
                suggestion = suggestion.value,
                onAnalyse = StartAnalysisAction(file, scope, cancelAnalysis, analysing, feet, suggestion),
                onCancel = CancelAnalysisAction(cancelAnalysis),
                onAccept = { ms, source ->
                    startMs.longValue = ms
                    startSource.value = source
                },
                onJump = { videoMs ->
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
                // Calibration targets are the start line at 0.0 followed by each mark; proposing
                // crossings needs at least 6 foot samples.
                CalibrationPanel(
                    calFrame.value,
                    listOf(0.0) + marks,
                    calPoints.value,
                    calibration,
                    feet.value.size >= 6,
                    suggestedSplits.value.size,
                    {
                        // Grabs the frame at the current playhead as the calibration still.
                        grabCalibrationStill(file, scope, pos, calFrame, calPoints, suggestedSplits)
                    },
                    { calPoints.value = it },
                    {
                        // Does nothing unless the calibration fitted successfully.
                        proposeCrossings(calibration, feet, suggestedSplits)
                    },
                )
            }

            Spacer(Modifier.height(12.dp))

            // START row.
            EventRow(
                label = "START (${startSource.value.label})",
                ms = startMs.longValue,
                hasClip = hasClip,
                onSetHere = {
                    startMs.longValue = pos.longValue
                    startSource.value = StartSource.VIDEO_SCRUB
                },
                onNudge = {
                    startMs.longValue += it
                    startSource.value = StartSource.VIDEO_SCRUB
                },
            )

            // One row per mark: the tapped/detected time, nudgeable.
            for (m in marks) {
                // Null means the mark has no crossing yet, and the row shows "not set".
                val c = events.value[m]
                // Editing a row replaces that mark's crossing with a tap-sourced one, whatever its
                // earlier source.
                EventRow(
                    label = "${SprintSplits.format(m)} m" +
                        (if (c == null) " (not set)" else " · ${c.source.id}"),
                    ms = c?.videoMs,
                    hasClip = hasClip,
                    onSetHere = {
                        events.value = events.value.toMutableMap().also { it[m] = SprintCrossing.Tap(pos.longValue, m) }
                    },
                    // A mark with no time yet is nudged from the playhead.
                    onNudge = { d ->
                        val newMs = (events.value[m]?.videoMs ?: pos.longValue) + d
                        events.value = events.value.toMutableMap().also { it[m] = SprintCrossing.Tap(newMs, m) }
                        pos.longValue = newMs
                    },
                )
                // Accepting copies the proposed crossing in unchanged, keeping its own source.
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
            // The summary comes from a draft rebuilt on every recomposition, marked as not
            // reviewed.
            Card(Modifier.fillMaxWidth()) { RunSummary(run) }

            Spacer(Modifier.height(12.dp))

            // Before saving, Save is offered; after saving, Open, Done and Close are offered.
            val s = saved.value
            if (s == null) {
                // Saving is allowed only when the draft has at least one split.
                val canSave = run.splits.isNotEmpty()
                // The saved run is a fresh draft marked reviewed, so its id and timestamp come
                // from the moment of the press.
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
                // The saved run's JSON is parsed into a window, then re-encoded as the extra for
                // the window screen.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val window = RunWindow.parseEncoded(encodeRun(s))
                        context.startActivity(
                            Intent(context, RunWindowActivity::class.java)
                                .putExtra(RunWindowActivity.EXTRA_WINDOW, RunWindow.encode(window))
                        )
                    },
                ) { Text("Open saved run") }
                // Done reports RESULT_OK only after a save.
                Button(modifier = Modifier.fillMaxWidth(), onClick = { setResult(RESULT_OK); finish() }) { Text("Done") }
            }
            // Cancel or Close reports RESULT_CANCELED, even after a save.
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { setResult(RESULT_CANCELED); finish() }) {
                Text(if (saved.value == null) "Cancel" else "Close")
            }
        }
    }

    /**
     * One row for START or a mark: its clip time (or a dash), "Set here" when a clip exists, and
     * fixed ±50 ms nudges.
     */
    @Composable
    private fun EventRow(
        label: String,
        ms: Long?,
        hasClip: Boolean,
        onSetHere: () -> Unit,
        onNudge: (Long) -> Unit,
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // Clip times are shown in seconds with two decimals; for example, 1234 ms reads "1.23
            // s on clip".
            val t = ms?.let { "%.2f s on clip".format(it / 1000.0) } ?: "—"
            Text("$label — $t", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (hasClip) OutlinedButton(onClick = onSetHere) { Text("Set here") }
                OutlinedButton(onClick = { onNudge(-50) }) { Text("-50ms") }
                OutlinedButton(onClick = { onNudge(+50) }) { Text("+50ms") }
            }
        }
    }

    /**
     * Per-mark timing uncertainty for auto-detected crossings only; manual and scrubbed crossings
     * get no entry.
     */
    private fun autoUncertainty(
        cal: CourseCalibration?,
        feet: List<FootSample>,
        info: FootageInfo?,
        crossings: List<SprintCrossing>,
    ): Map<Double, Double> {
        // Without a successful calibration there is nothing to base an estimate on, so the map is
        // empty.
        if (cal == null || !cal.ok) return emptyMap()
        // Frame rate is 0.0 when footage has not been probed.
        val fps = info?.fps ?: 0.0
        return crossings.filter { it.source == CrossingSource.AUTO_DETECTED }.associate { c ->
            val v = CrossingProposer.speedNear(feet, cal, c.markM)
            // Fall back to a speed of 5.0 when none can be measured near the mark.
            val vUse = if (v.isNaN()) 5.0 else v
            // A speed of 5.0 is used whenever the speed near the mark comes back as NaN.
            c.markM to TimingUncertainty.autoMarkMs(cal, c.markM, vUse, fps)
        }
    }

    /**
     * Writes the run three ways: its own id-named file, a last_run copy and an entry in the trial
     * index.
     */
    private fun saveRun(run: SprintRun) {
        val dir = sprintDir(this)
        // The id-named file is kept per run, while last_run.json is overwritten on each save.
        File(dir, "${run.runId}.json").writeText(run.toJson())
        File(dir, "last_run.json").writeText(run.toJson())
        val idx = File(dir, "sprint_trial_index.json")
        // An unreadable or missing index reads as null, and append is given that null together
        // with the run.
        idx.writeText(SprintTrialIndex.append(runCatching { idx.readText() }.getOrNull(), run))
    }

    /** The saved run in the form [RunWindow.parseEncoded] reads: its JSON, as in the run file. */
    private fun encodeRun(run: SprintRun): String = run.toJson()

    /**
     * The run as the review stands: START, the set crossings in mark order, the clip, the
     * distances from the intent, the calibration (only a successful fit is recorded), the footage
     * and the auto-detected crossings' uncertainty. [reviewed] marks a run a person saved.
     */
    private fun draft(
        hasClip: Boolean,
        file: File?,
        calibration: CourseCalibration?,
        events: MutableState<Map<Double, SprintCrossing?>>,
        startMs: MutableLongState,
        startSource: MutableState<StartSource>,
        calPoints: MutableState<List<CalibrationPoint>>,
        footage: MutableState<FootageInfo?>,
        feet: MutableState<List<FootSample>>,
        reviewed: Boolean,
    ): SprintRun {
        // One timestamp serves as both the run id suffix and epochMs.
        val now = System.currentTimeMillis()
        // Unset marks are dropped, and crossings are ordered by distance whatever order they were
        // set in.
        val crossings = events.value.values.filterNotNull().sortedBy { it.markM }
        // Imported runs take their id from ImportedClip; camera runs use "sprint_" plus the
        // timestamp.
        return SprintRun(
            runId = if (imported) ImportedClip.runId(now) else "sprint_$now",
            epochMs = now,
            appVersion = SessionState.appVersion,
            totalM = totalM,
            marksM = marks,
            startVideoMs = startMs.longValue,
            startSource = startSource.value,
            crossings = crossings,
            videoPath = if (hasClip) file?.path else null,
            arMetres = arM,
            tapeMetres = tapeM,
            reviewedByPerson = reviewed,
            calibration = calibration?.takeIf { it.ok }?.let { CalibrationRecord.of(calPoints.value, it) },
            footage = footage.value,
            autoMarkUncertaintyMs = autoUncertainty(calibration, feet.value, footage.value, crossings),
        )
    }

    /** Reads the clip's size, frame rate and length off the main thread; nothing without a clip. */
    private suspend fun loadFootage(hasClip: Boolean, file: File?, footage: MutableState<FootageInfo?>) {
        // With no usable clip, footage stays null and the quality card stays hidden.
        if (!hasClip || file == null) return
        // The file probe runs on the IO dispatcher; the state is written back on the caller's
        // context.
        footage.value = withContext(Dispatchers.IO) { FootageProbe.read(file.path) }
    }

    /**
     * Grabs the clip's frame at the playhead as the calibration still. Points tapped on an
     * earlier still and the crossings proposed from them are dropped.
     */
    private fun grabCalibrationStill(
        file: File?,
        scope: CoroutineScope,
        pos: MutableLongState,
        calFrame: MutableState<ImageBitmap?>,
        calPoints: MutableState<List<CalibrationPoint>>,
        suggestedSplits: MutableState<Map<Double, SprintCrossing>>,
    ) {
        // No clip means no still; the button is shown only when a clip exists.
        val f = file ?: return
        // The playhead is in milliseconds and the retriever takes microseconds; for example, 2500
        // ms becomes 2,500,000 µs.
        val atUs = pos.longValue * 1000
        // Decoding runs in the composition scope, so it is cancelled if review leaves composition.
        scope.launch {
            val still = withContext(Dispatchers.IO) {
                val r = MediaMetadataRetriever()
                try {
                    r.setDataSource(f.path)
                    // CLOSEST asks for the frame nearest the time, not only a key frame; a null
                    // frame leaves still as null.
                    r.getFrameAtTime(atUs, MediaMetadataRetriever.OPTION_CLOSEST)?.asImageBitmap()
                } catch (_: Exception) {
                    null
                } finally {
                    // The retriever is released on every path, and a failure during release is
                    // ignored.
                    runCatching { r.release() }
                }
            }
            // On a failed read the previous still, points and suggestions are kept, and only the
            // note changes.
            if (still == null) {
                statusNote = "Could not read a still from the clip at this position."
                return@launch
            }
            calFrame.value = still
            // Points and proposals refer to the old still, so both are cleared along with it.
            calPoints.value = emptyList()
            suggestedSplits.value = emptyMap()
        }
    }

    /** Proposes a crossing for every mark the runner's feet reach under the fitted calibration, kept by mark. */
    private fun proposeCrossings(
        calibration: CourseCalibration?,
        feet: MutableState<List<FootSample>>,
        suggestedSplits: MutableState<Map<Double, SprintCrossing>>,
    ) {
        // Only a calibration that fitted successfully can map foot positions to distances.
        val cal = calibration?.takeIf { it.ok } ?: return
        // associateBy keeps the last proposal when two share a mark.
        suggestedSplits.value = CrossingProposer.propose(feet.value, cal, marks).associateBy { it.markM }
    }
}
