package com.pelbevio.beep.sprint

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.OrientationEventListener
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.pelbevio.beep.ar.optiona.RecordingCamera
import com.pelbevio.beep.ar.optiona.RecordingOrientation
import com.pelbevio.beep.audio.BeepTonePlayer
import com.pelbevio.beep.audio.BeepVolumePrefs
import com.pelbevio.beep.ui.theme.BeepTheme
import java.io.File

class SprintCaptureActivity : ComponentActivity() {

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

    private val main = Handler(Looper.getMainLooper())

    // Last reported device orientation in degrees; written by the orientation
    // listener, read when a run starts.
    @Volatile private var deviceDegrees = 0
    private val orientationListener by lazy {
        object : OrientationEventListener(this@SprintCaptureActivity) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is skipped, for example when the device lies flat, so the
                // last known angle is kept.
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) deviceDegrees = orientation
            }
        }
    }

    private var phase by mutableStateOf(Phase.Ready)
    private var cameraReady by mutableStateOf(false)
    private var statusNote by mutableStateOf("")

    // Video time of the go cue; 0 for an imported clip.
    private var goVideoMs by mutableLongStateOf(0L)
    private var goCueFired by mutableStateOf(false)

    // Whether the finalised clip was saved and is non-empty.
    private var clipOk by mutableStateOf(false)

    // Manual-tap crossings, in order.
    private val liveTaps = mutableStateOf<List<SprintCrossing>>(emptyList())

    // Set for an imported clip, which has no go cue or live taps.
    private var imported = false

    // Live recording (camera path only).
    private var recording: Recording? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var previewView: PreviewView? = null
    private var recordStartElapsed = 0L
    private var clipFile: File? = null

    // Run config from the launching intent.
    private var totalM = 10.0
    private lateinit var marks: List<Double>
    private var goDelaySec = 3

    // Optional distances from the intent; null when absent.
    private var arM: Double? = null
    private var tapeM: Double? = null

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The mic is optional: only the camera grant decides whether to bind.
        if (hasCamera()) bindCamera() else statusNote = "Camera permission needed to record the run."
    }

    private fun hasCamera(): Boolean = ContextCompat.checkSelfPermission(
        this, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    private fun hasMic(): Boolean = ContextCompat.checkSelfPermission(
        this, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    override fun onCreate(savedInstanceState: Bundle?) {
        if (orientationListener.canDetectOrientation()) orientationListener.enable()
        super.onCreate(savedInstanceState)
        totalM = intent.getDoubleExtra(EXTRA_TOTAL_M, 10.0)
        // Decoded marks are normalised against the total distance before use.
        marks = SprintSplits.normalise(
            SprintSettingsCodec.decodeMarks(intent.getStringExtra(EXTRA_MARKS)), totalM
        )
        // The go delay is clamped to 1–10 seconds, so 0 becomes 1 and 30 becomes 10.
        goDelaySec = intent.getIntExtra(EXTRA_GO_DELAY, 3).coerceIn(1, 10)
        // getDoubleExtra needs a default, so NaN marks an absent extra and is mapped to null; a
        // sent NaN is also treated as absent.
        arM = intent.getDoubleExtra(EXTRA_AR_M, Double.NaN).let { if (it.isNaN()) null else it }
        tapeM = intent.getDoubleExtra(EXTRA_TAPE_M, Double.NaN).let { if (it.isNaN()) null else it }

        // An imported clip skips the camera entirely and goes straight to Review.
        val imported = intent.getStringExtra(EXTRA_IMPORT_PATH)?.let { File(it).takeIf { f -> f.exists() && f.length() > 0 } }
        // The import path must name an existing, non-empty file; otherwise the camera path is
        // taken.
        if (imported != null) {
            this.imported = true
            clipFile = imported
            clipOk = true
            goVideoMs = 0L
            phase = Phase.Review
            statusNote = "Imported video — there is no go cue. Set START by scrubbing, or tap “Suggest start from video” and accept it."
        } else {
            val need = buildList {
                if (!hasCamera()) add(Manifest.permission.CAMERA)
                if (!hasMic()) add(Manifest.permission.RECORD_AUDIO)
            }
            // When both permissions are already held, no request is made and the result callback
            // does not run.
            if (need.isNotEmpty()) permissions.launch(need.toTypedArray())
        }
        setContent {
            BeepTheme { SprintCaptureContent() }
        }
    }

    override fun onDestroy() {
        orientationListener.disable()
        // This drops a pending go cue or delayed stop so neither runs after destroy.
        main.removeCallbacksAndMessages(null)
        recording?.stop()
        super.onDestroy()
    }

    private fun bindCamera() {
        // Binding needs the preview surface; with no PreviewView nothing is bound.
        val pv = previewView ?: return
        val providerF = ProcessCameraProvider.getInstance(this)
        providerF.addListener({
            val provider = providerF.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
            // HD, falling back to the nearest supported quality.
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)))
                .build()
            val vc = VideoCapture.withOutput(recorder)
            try {
                // Clearing earlier bindings first stops a repeated bind from stacking use cases on
                // the lifecycle.
                provider.unbindAll()
                // Back camera unless the intent or the saved preference asks for the front one.
                val useFront = intent.getBooleanExtra(EXTRA_FRONT, false) ||
                    getSharedPreferences("beep_sprint", MODE_PRIVATE).getBoolean("rec_camera_front", false)
                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                if (useFront) statusNote = RecordingCamera.overlayNote(true)
                provider.bindToLifecycle(this, selector, preview, vc)
                videoCapture = vc
                cameraReady = true
                statusNote = ""
            } catch (e: Exception) {
                statusNote = "Camera could not start: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // --- Run control -----------------------------------------------------

    private fun startRun() {
        val vc = videoCapture ?: return
        // Orient the clip to match how the device is currently held.
        vc.targetRotation = RecordingOrientation.surfaceRotationFor(deviceDegrees)
        // Per-run state is reset so a new run never mixes in taps or flags from the previous clip.
        liveTaps.value = emptyList()
        goCueFired = false
        clipOk = false
        val file = File(sprintDir(this), "clip_${System.currentTimeMillis()}.mp4")
        clipFile = file
        var pending = vc.output.prepareRecording(
            this, FileOutputOptions.Builder(file).build()
        )
        // Audio is added only when the mic is granted; otherwise the clip is recorded silent.
        if (hasMic()) pending = pending.withAudioEnabled()
        phase = Phase.Countdown
        statusNote = "Get ready…"
        recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
            when (event) {
                is VideoRecordEvent.Start ->
                    // Anchor the video's time origin to elapsed realtime.
                    recordStartElapsed = SprintClock.originElapsedMs(
                        SystemClock.elapsedRealtime(),
                        event.recordingStats.recordedDurationNanos
                    ).also {
                        // The countdown starts at the Start event, not at the tap. With a 3 s
                        // delay the go cue is posted 3000 ms after recording has begun.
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
                    // A clip counts as saved only when there is no error and the file exists with
                    // a non-zero length.
                    clipOk = !event.hasError() && file.exists() && file.length() > 0
                    if (!clipOk) {
                        val cause = event.cause?.message ?: "error"
                        statusNote = "Clip not saved ($cause) — times can still be reviewed."
                    }
                    phase = Phase.Review
                }
            }
        }
    }

    /** The go cue: stamp its video time and start accepting split taps. */
    private fun goCue() {
        // The guard drops a go cue that arrives after the run was stopped or already started, so a
        // late post cannot stamp go or reopen Running.
        if (phase != Phase.Countdown) return
        // Audible cue at the moment go is stamped, using the saved volume prefs.
        val vp = BeepVolumePrefs(this)
        BeepTonePlayer.play(vp.sound, vp.gain)
        // Go is stored on the video timeline, so taps and the cue share one origin.
        goVideoMs = SprintClock.videoMs(SystemClock.elapsedRealtime(), recordStartElapsed)
        goCueFired = true
        phase = Phase.Running
        statusNote = ""
    }

    private fun tapSplit() {
        if (phase != Phase.Running) return
        // Taps beyond the number of marks are ignored.
        if (liveTaps.value.size >= marks.size) return
        val tVideo = SprintClock.videoMs(SystemClock.elapsedRealtime(), recordStartElapsed)
        // The tap count so far picks the mark. With marks [5, 10], the first tap records 5 and the
        // second records 10.
        liveTaps.value = liveTaps.value + SprintCrossing(
            marks[liveTaps.value.size], tVideo,
            CrossingSource.MANUAL_TAP, false
        )
        // After the last mark the run is done: stop after a short beat.
        if (liveTaps.value.size == marks.size) stopRecording(afterMs = 1500L)
    }

    private fun undoTap() {
        // Undo only works while Running. After the last tap the phase is Stopping, so that final
        // tap cannot be undone.
        if (phase == Phase.Running) liveTaps.value = liveTaps.value.dropLast(1)
    }

    private fun stopRecording(afterMs: Long = 0L) {
        // Repeat calls are ignored once stopping has begun, so only one delayed stop is ever
        // posted per run.
        if (phase == Phase.Stopping || phase == Phase.Review) return
        phase = Phase.Stopping
        main.postDelayed({
            // With no recording there will be no Finalize event, so Review is entered here
            // directly.
            val rec = recording ?: run { phase = Phase.Review; return@postDelayed }
            rec.stop()  // Finalize event moves to Review once the file is written
        }, afterMs)
    }

}
