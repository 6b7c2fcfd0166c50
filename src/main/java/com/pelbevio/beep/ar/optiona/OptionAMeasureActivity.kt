/*
 * Takes one course measure from setup to a saved trial. The Compose screen is chosen by [screen],
 * while the ARCore session is driven frame by frame from the GL renderer. Each frame drains the
 * queued touch and button jobs and reports tracking and floor detection to the phase machine. It
 * then does the current phase's own work: the live walk distance, the parked-view assessment, or
 * motion sampling for the auto timer. Anchors, matrices and the smoother are used on the GL
 * thread, and Compose state fields carry the results to the overlay. Saving writes every trial
 * file from the locked screen points, updates the index and moves the setup presets on for the
 * next trial.
 */
package com.pelbevio.beep.ar.optiona

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.RecordingConfig
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import com.pelbevio.beep.audio.BeepVolumePrefs
import com.pelbevio.beep.audio.DistanceAnnouncer
import com.pelbevio.beep.audio.DistanceSpeaker
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.sprint.FlagPoles
import com.pelbevio.beep.ui.BeepSoundSettings
import com.pelbevio.beep.ui.theme.BeepTheme
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

/**
 * Option A — the continuous AR measure. App-Measured assist only; tape owns the metre.
 *
 * Setup (condition presets, optional tape, recording and sound settings), then the measure on the
 * AR session through [OptionAPhaseMachine]: floor, Line A, walk, Line B, reposition, lock. Locked,
 * the park recording can be armed; then the trial is saved (trial JSON, index row, court-day TSV,
 * overlay bake and still), its files can be shared, and Done returns the result.
 *
 * The GL thread calls [renderer] for every frame; taps and button actions that touch the session
 * are queued to it. Phase and recording times run on SystemClock.elapsedRealtime; saved files and
 * tracking events carry wall-clock times. In [guided] mode (ArMeasureActivity) there is no setup, and the A–B distance
 * returns as soon as Line B is marked.
 */
open class OptionAMeasureActivity : ComponentActivity() {

    /** Guided flow: floor, Line A, walk, Line B, then return the distance. */
    protected open val guided: Boolean = false

    /**
     * Chooses which of the three Compose screens setContent shows: startMeasure moves to Measure,
     * saveTrial to Saved, and New trial back to Setup.
     */
    private enum class Screen { Setup, Measure, Saved }

    /**
     * Holds the front-camera switch and the park-recording cap. The setup controls write them as
     * they change and startParkRecording reads them back, so the last choice outlasts the
     * activity.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    /**
     * Holds every trial file: park videos, trial JSON, bake sidecar, still, the index and the
     * court-day TSV. readIndex and saveTrial both resolve the index against it.
     */
    private val dir by lazy { File(filesDir, "optiona") }
    /**
     * Main-looper handler that posts recordingTick; stopParkRecording removes the pending tick
     * from it.
     */
    private val main = Handler(Looper.getMainLooper())

    // Setup, pre-set from the index's suggestions.
    private var screen by mutableStateOf(Screen.Setup)
    /**
     * Condition notes saved with the trial. onCreate and saveTrial overwrite them with the index's
     * suggested next condition and setback, and the setup chips can change them.
     */
    private var surfaceNote by mutableStateOf("")
    private var lightingNote by mutableStateOf("")
    private var setbackNote by mutableStateOf("")
    /**
     * Line-touch threshold preset applied at lock and written to the trial by its label.
     */
    private var lineTouchPreset by mutableStateOf(OptionALineTouch.ThresholdPreset.Default)
    /**
     * Raw tape entry, read only through tapeMetres.
     */
    private var tapeText by mutableStateOf("")
    /**
     * Cap text as typed; each edit is also stored as an Int, with blank or non-numeric text stored
     * as 0.
     */
    private var capText by mutableStateOf("")
    /**
     * Mirrors the stored front-camera pref for the setup switch; startParkRecording reads the
     * pref, not this field.
     */
    private var frontCamera by mutableStateOf(false)
    /**
     * Error shown on the setup screen, set when the camera permission is refused.
     */
    private var setupNote by mutableStateOf<String?>(null)
    /**
     * Spoken distance calls. startMeasure reloads both values from BeepVolumePrefs, and the setup
     * sound settings update them live.
     */
    private var announce = false
    private var announceIntervalM = DistanceAnnouncer.DEFAULT_INTERVAL_M

    /**
     * A positive number typed as tape, else null: " 19.8 " gives 19.8, while "", "abc", "0" and
     * "-3" all give null.
     */
    private val tapeMetres: Double? get() = tapeText.trim().toDoubleOrNull()?.takeIf { it > 0.0 }
    /**
     * The course length that every cue, dot, flag, end check, cap and auto-stop is measured
     * against: the tape when one is given, otherwise OptionAMath.TARGET_COURSE_M.
     */
    private val targetM: Double get() = tapeMetres ?: OptionAMath.TARGET_COURSE_M

    // The measure, owned by the GL thread.
    internal var session: Session? = null
        /**
         * Only startMeasure assigns it, creating the session once and reusing it for every later
         * measure; onDestroy closes it.
         */
        private set
    /**
     * Drives the phase from taps, plane detection and tracking ticks, mostly on the GL thread; its
     * phase is copied into the Compose phase field after each frame.
     */
    private val machine = OptionAPhaseMachine(OptionAMath.TRACKING_LOSS_TIMEOUT_MS)
    /**
     * Collects tracking-loss and recovery events for the trial JSON and the index counts. It is
     * cleared at each fresh measure but kept across re-measures.
     */
    private val trackingLog = TrackingLossLogger()
    /**
     * Smooths the live offset from A while walking and supplies the walked floor points for the
     * course dots; it is reset whenever A is marked or the measure is cleared.
     */
    private val smoother = PathSmoother()
    private val background = OptionABackgroundRenderer()
    private val scene = OptionASceneRenderer()
    /**
     * Holds work that must run on the GL thread with the current Frame. Touches and the lock and
     * re-measure buttons are added from the UI thread and drained at the start of each drawFrame.
     * A concurrent queue lets both threads use it without a lock.
     */
    private val glJobs = ConcurrentLinkedQueue<(Frame) -> Unit>()
    /**
     * World anchors for Line A and Line B; a drag replaces an anchor with a new one and detaches
     * the old one.
     */
    private var anchorA: Anchor? = null
    private var anchorB: Anchor? = null
    /**
     * Marker picked on ACTION_DOWN in Repositioning; while null, moves are ignored until the next
     * press.
     */
    private var dragging: MarkerDrag.Which? = null
    /**
     * View size in pixels, set by onSurfaceChanged; starting at 1 keeps divisions by them finite
     * until then.
     */
    private var viewW = 1
    private var viewH = 1
    /**
     * Camera matrices are refreshed each frame before the queued jobs run, so projections for drag
     * picking and park assessment match the frame being drawn.
     */
    private val viewMtx = FloatArray(16)
    private val projMtx = FloatArray(16)
    /**
     * Highest mark already spoken. A mark is spoken only when it exceeds this value, so each mark
     * is called once and walking back never repeats one.
     */
    private var lastAnnouncedM = 0
    /**
     * Created by the first measure that has announcing on, and kept until onDestroy shuts it down.
     */
    private var speaker: DistanceSpeaker? = null

    // What the measure shows.
    private var phase by mutableStateOf(OptionAPhase.Scanning)
    /**
     * Smoothed metres walked from A; null until the first walking frame.
     */
    private var liveM by mutableStateOf<Double?>(null)
    /**
     * Cue text from the near and reached checks; the overlay shows a default prompt while it is
     * empty.
     */
    private var walkPrompt by mutableStateOf("")
    /**
     * Reason the last tap or drag point was not accepted as floor.
     */
    private var hitNote by mutableStateOf<String?>(null)
    /**
     * Warning from the latest tracking tick; a Lost note stays up while the machine reports
     * NeedsRemeasure.
     */
    private var trackingNote by mutableStateOf<String?>(null)
    /**
     * Horizontal A–B distance, recomputed whenever B is marked or a marker is dragged; saveTrial
     * does not save without it.
     */
    private var abMetres by mutableStateOf<Double?>(null)
    /**
     * End-line check of abMetres against targetM, shown while repositioning.
     */
    private var endCheck by mutableStateOf<EndLineCheck.Result?>(null)
    /**
     * How the current view sees both ends. It is refreshed every Repositioning frame and once more
     * at lock, and its nearEnd picks which end the auto timer treats as the start.
     */
    private var assessment by mutableStateOf<OptionAEndOnPark.Assessment?>(null)
    /**
     * Line-touch assist result computed at lock.
     */
    private var lineTouch by mutableStateOf<OptionALineTouch.Result?>(null)
    /**
     * Latest projections of A and B from assessPark, kept even when off screen.
     */
    private var screenA: WorldToScreen.ScreenPoint? = null
    private var screenB: WorldToScreen.ScreenPoint? = null
    /**
     * Copies of screenA and screenB frozen at lock. The auto timer samples the camera image at
     * these points, and saveTrial writes them into the bake, the still and the trial JSON.
     */
    private var bakedA: WorldToScreen.ScreenPoint? = null
    private var bakedB: WorldToScreen.ScreenPoint? = null

    // Park recording.
    @Volatile private var deviceDegrees = 0
    /**
     * True from a successful start until stopParkRecording or a front-camera failure; it gates the
     * tick, the volume keys and the Save button.
     */
    private var recording by mutableStateOf(false)
    /**
     * Three-line label built by recordingTick.
     */
    private var recLabel by mutableStateOf("")
    /**
     * Outcome of the last start, stop or failure, shown on the locked overlay.
     */
    private var parkNote by mutableStateOf<String?>(null)
    /**
     * Target file of the last park recording; onParkFileReady and saveTrial use it only if it
     * exists and is non-empty.
     */
    private var parkFile: File? = null
    /**
     * Elapsed-realtime length of the last recording, from start to the stop request.
     */
    private var parkDurationMs: Long? = null
    /**
     * elapsedRealtime when recording started; every stop rule measures from here.
     */
    private var recStartMs = 0L
    /**
     * Effective cap in seconds, computed for each recording from the stored cap and targetM.
     */
    private var capS = 0
    /**
     * Auto-stop delay in milliseconds, derived from targetM.
     */
    private var autoStopMs = 0L
    /**
     * Rotation in degrees, written to the gallery copy's orientation column.
     */
    private var recordingRotation = 0
    /**
     * Detects the finish from motion near the two ends. feedAutoTimer updates it on the GL thread
     * and recordingTick reads it on the main thread, so every use is synchronized on it.
     */
    private val autoTimer = AutoTimer()
    /**
     * Luma patches from the previous fed frame at the start and finish ends. They are null when a
     * recording starts, so the first energy has no previous patch.
     */
    private var prevStartBand: IntArray? = null
    private var prevFinishBand: IntArray? = null
    /**
     * Set on the main thread while the front camera holds the camera; read by onDrawFrame on the
     * GL thread and by onResume.
     */
    @Volatile private var arPaused = false
    /**
     * Non-null while a CameraX front recording runs. stopParkRecording uses it to tell the two
     * recording paths apart, and Finalize clears it.
     */
    private var frontRecording: Recording? = null

    // The saved trial.
    private var lastTrial by mutableStateOf<OptionALastTrial?>(null)
    /**
     * Index summaries shown on the saved screen, rebuilt by each save.
     */
    private var hints by mutableStateOf<List<String>>(emptyList())
    /**
     * Files the saved screen offers to share, each with its caption; only files that resolved at
     * save time are listed.
     */
    private var savedFiles by mutableStateOf<List<Pair<File, String>>>(emptyList())

    /**
     * Keeps deviceDegrees snapped to a device rotation; enabled in onResume and disabled in
     * onPause.
     */
    private val orientationListener by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                deviceDegrees = RecordingOrientation.snapDeviceDegrees(orientation, deviceDegrees)
            }
        }
    }

    /**
     * Result of the permission prompt: a grant starts the measure, and a refusal leaves the setup
     * screen with a note.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startMeasure() else setupNote = "Camera permission is needed for the AR measure."
    }

    /**
     * GL-thread callbacks for the GLSurfaceView on the measure screen.
     */
    internal val renderer = object : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            // Textures are created here, on the GL context, and the camera texture is handed to
            // the session so ARCore writes each camera image into it.
            background.createOnGlThread()
            scene.createOnGlThread()
            session?.setCameraTextureName(background.textureId)
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // The session needs the display rotation and size so that its frames, projection and
            // hit tests match the view.
            GLES20.glViewport(0, 0, width, height)
            viewW = width
            viewH = height
            @Suppress("DEPRECATION")
            session?.setDisplayGeometry(windowManager.defaultDisplay.rotation, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            // Clearing first means a missing or paused session shows black rather than a stale
            // frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            val s = session ?: return
            // The session stays paused while the front camera records.
            if (arPaused) return
            // update() supplies the latest camera frame; drawFrame does all the per-frame work
            // with it.
            drawFrame(s, s.update())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup starts from what the index suggests next. With no suggestion, surface and lighting
        // stay blank and setback falls back to the first preset.
        val index = readIndex()
        OptionATrialIndex.suggestNextCondition(index)?.let { surfaceNote = it.surfaceNote; lightingNote = it.lightingNote }
        setbackNote = OptionATrialIndex.suggestNextSetback(index) ?: OptionATrialSummary.SETBACK_PRESETS.first()
        OptionATrialIndex.suggestNextLineTouchPreset(index)?.let {
            lineTouchPreset = OptionALineTouch.thresholdPresetFromLabel(it.thresholdPreset)
        }
        // Front camera and cap come from the stored prefs; a stored cap of 0 shows an empty field.
        frontCamera = prefs.getBoolean(RecordingCamera.PREF_KEY, false)
        capText = prefs.getInt(RecordingCap.PREF_KEY, 0).takeIf { it > 0 }?.toString().orEmpty()
        setContent {
            BeepTheme {
                when (screen) {
                    Screen.Setup -> SetupContent()
                    Screen.Measure -> MeasureContent()
                    Screen.Saved -> SavedContent()
                }
            }
        }
        // Guided mode goes straight to the measure, asking for the camera permission first if
        // needed.
        if (guided) requestStart()
    }

    override fun onResume() {
        super.onResume()
        // Orientation is tracked only while the activity is resumed.
        if (orientationListener.canDetectOrientation()) orientationListener.enable()
        // The session resumes only on the measure screen, and not while the front camera holds the
        // camera; in that case the CameraX Finalize resumes it.
        if (screen == Screen.Measure && !arPaused) session?.resume()
    }

    override fun onPause() {
        // An armed recording is stopped before the session pauses, so its duration and file are
        // settled first.
        stopParkRecording()
        orientationListener.disable()
        // The session is paused, not closed; onDestroy closes it.
        session?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        speaker?.shutdown()
        session?.close()
        super.onDestroy()
    }

    /** A volume key stops an armed park recording. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key, so the press does not also change the volume.
        if (recording && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            stopParkRecording()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun requestStart() {
        // With the permission already granted the measure starts now; otherwise cameraPermission
        // starts it once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startMeasure()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /** A fresh measure. No GL thread runs here: the AR view exists only on the measure screen. */
    private fun startMeasure() {
        // The first measure creates the session and configures it for horizontal plane finding;
        // later measures reuse it.
        val s = session ?: Session(this).also {
            it.configure(Config(it).apply { planeFindingMode = Config.PlaneFindingMode.HORIZONTAL })
            session = it
        }
        // Resumed before the GL view exists, so the renderer's first frames find a running
        // session.
        s.resume()
        val audio = BeepVolumePrefs(this)
        // Announce settings are re-read so changes made elsewhere apply to this measure.
        announce = audio.isAnnounceDistanceEnabled
        announceIntervalM = audio.announceIntervalM
        if (announce && speaker == null) speaker = DistanceSpeaker(this)
        // Anchors from a previous measure are detached before a fresh one starts.
        anchorA?.detach()
        anchorB?.detach()
        anchorA = null
        anchorB = null
        // Unlike remeasure, a fresh measure also clears the tracking log and the lock results.
        trackingLog.clear()
        clearMeasure()
        // Resets the machine to Scanning and restarts its phase timings.
        machine.markSessionStart(SystemClock.elapsedRealtime())
        lineTouch = null
        bakedA = null
        bakedB = null
        parkFile = null
        parkDurationMs = null
        parkNote = null
        trackingNote = null
        // Copied now so the overlay shows Scanning before the first frame.
        phase = machine.phase
        screen = Screen.Measure
    }

    /**
     * Drops the walk and A–B results without touching the anchors, the tracking log or the lock.
     */
    private fun clearMeasure() {
        smoother.reset()
        lastAnnouncedM = 0
        liveM = null
        abMetres = null
        endCheck = null
        assessment = null
        hitNote = null
    }

    /** Tracking lost: drop both lines and start again from the floor. */
    private fun remeasure() {
        anchorA?.detach()
        anchorB?.detach()
        anchorA = null
        anchorB = null
        clearMeasure()
        trackingNote = null
        // Phase timings restart at Scanning, so the saved timings cover only the last attempt; the
        // tracking log keeps the loss that caused it.
        machine.remasure(SystemClock.elapsedRealtime())
    }

    /**
     * Per-frame pipeline on the GL thread. Matrices are read before the queued jobs so touches and
     * the lock use this frame's view. The tracking tick runs before the phase work, so a loss
     * moves to TrackingLost before any walk or park update for this frame.
     */
    private fun drawFrame(s: Session, frame: Frame) {
        val now = SystemClock.elapsedRealtime()
        background.draw(frame)
        val camera = frame.camera
        camera.getViewMatrix(viewMtx, 0)
        camera.getProjectionMatrix(projMtx, 0, 0.1f, 100f)
        // Drains every queued job against this frame; jobs added while draining also run now.
        while (true) (glJobs.poll() ?: break)(frame)
        val tracking = camera.trackingState == TrackingState.TRACKING
        // The tracking state's name becomes the reason recorded in any limited, lost or recovered
        // event.
        onTrackingTick(machine.onTrackingTick(tracking, now, camera.trackingState.name))
        if (tracking) {
            // Any tracked upward-facing horizontal plane counts as floor; the machine acts on it
            // only while Scanning.
            val floorFound = s.getAllTrackables(Plane::class.java).any {
                it.trackingState == TrackingState.TRACKING && it.type == Plane.Type.HORIZONTAL_UPWARD_FACING
            }
            if (floorFound) machine.onHorizontalPlaneDetected(now)
            when (machine.phase) {
                OptionAPhase.WalkToB, OptionAPhase.MarkB -> walk(frame, now)
                OptionAPhase.Repositioning -> assessPark()
                // Motion sampling needs ARCore camera images, so it runs only for a back-camera
                // recording.
                OptionAPhase.LockedRecording -> if (recording && frontRecording == null) feedAutoTimer(frame, now)
                else -> Unit
            }
            // Pins, dots and flags are drawn only while tracking.
            drawScene()
        }
        // Published to Compose after the frame's changes, so the overlay follows the machine.
        phase = machine.phase
    }

    private fun onTrackingTick(result: TrackingTickResult) {
        // Maps each tick to the note shown over the view, and logs losses and recoveries with
        // wall-clock time.
        trackingNote = when (result) {
            is TrackingTickResult.Limited ->
                "Tracking limited (${result.reason}) — hold still and keep the floor in view."
            is TrackingTickResult.Lost -> {
                // A loss is logged with the remeasure outcome; the machine has already moved to
                // TrackingLost.
                trackingLog.record(System.currentTimeMillis(), result.reason, result.durationMs, TrackingLossOutcome.Remeasure, result.phase)
                "Tracking lost during ${result.phase} — the lines can't be trusted. Re-measure from Line A."
            }
            is TrackingTickResult.Recovered -> {
                trackingLog.record(System.currentTimeMillis(), result.reason, result.durationMs, TrackingLossOutcome.Recovered, result.phase)
                null
            }
            // While in TrackingLost every tick returns NeedsRemeasure, so the Lost note is kept
            // until remeasure clears it.
            TrackingTickResult.NeedsRemeasure -> trackingNote
            TrackingTickResult.Ok -> null
        }
    }

    /** Taps mark A and B; in Repositioning a drag moves the nearer marker. */
    private fun onTouch(frame: Frame, action: Int, x: Float, y: Float) {
        // Runs on the GL thread as a queued job, with the frame that was current when the queue
        // drained.
        val now = SystemClock.elapsedRealtime()
        when (machine.phase) {
            // Marking waits for ACTION_UP, so a press or a drag does not place A.
            OptionAPhase.MarkA -> if (action == MotionEvent.ACTION_UP) {
                floorHit(frame, x, y)?.let {
                    anchorA = it.createAnchor()
                    // The walk restarts from the new A with no smoothing history and no calls
                    // spoken.
                    smoother.reset()
                    lastAnnouncedM = 0
                    machine.onMarkedA(now)
                }
            }
            // B can be tapped while still walking, before the near cue moves the phase to MarkB.
            OptionAPhase.WalkToB, OptionAPhase.MarkB -> if (action == MotionEvent.ACTION_UP) {
                floorHit(frame, x, y)?.let { markB(it.createAnchor(), now) }
            }
            OptionAPhase.Repositioning -> drag(frame, action, x, y)
            else -> Unit
        }
    }

    /** The floor under a screen point, or null with the reason in [hitNote]. */
    private fun floorHit(frame: Frame, x: Float, y: Float): HitResult? {
        // Only the first hit on a plane is checked. With no hit, the point height passes as 0.0
        // and the normal as null for FloorPlaneMath to judge.
        val hit = frame.hitTest(x, y).firstOrNull { it.trackable is Plane }
        val verdict = FloorPlaneMath.checkHit(
            pointY = hit?.hitPose?.ty()?.toDouble() ?: 0.0,
            cameraY = frame.camera.pose.ty().toDouble(),
            planeNormalY = hit?.hitPose?.yAxis?.get(1)?.toDouble(),
        )
        // Every tap replaces hitNote, whether or not the hit is accepted.
        hitNote = FloorPlaneMath.hitMessage(verdict)
        // Only an OK verdict returns the hit; any other verdict gives the caller null.
        return hit.takeIf { verdict == FloorPlaneMath.HitVerdict.OK }
    }

    private fun markB(anchor: Anchor, now: Long) {
        // onMarkedB moves WalkToB or MarkB on to Repositioning; abMetres then comes from both
        // anchors.
        anchorB = anchor
        machine.onMarkedB(now)
        onAbChanged()
        val ab = abMetres ?: return
        if (announce) speaker?.speak(DistanceAnnouncer.pointBPhrase(ab))
        // This runs on the GL thread, so the result is returned on the UI thread; guided mode ends
        // here with no lock or save.
        if (guided) runOnUiThread { returnResult(ab, null) }
    }

    /**
     * Does nothing until both anchors exist.
     */
    private fun onAbChanged() {
        val a = anchorA ?: return
        val b = anchorB ?: return
        // Only the horizontal separation counts, so a height difference between the anchors adds
        // no length.
        val ab = FloorPlaneMath.horizontalDistance(a.pose.xyz(), b.pose.xyz())
        abMetres = ab
        endCheck = EndLineCheck.check(ab, targetM)
    }

    /**
     * DOWN picks the nearer visible marker, MOVE re-anchors it on the floor under the finger, and
     * UP or any other action ends the drag.
     */
    private fun drag(frame: Frame, action: Int, x: Float, y: Float) {
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Missing or off-screen markers project to null before picking.
                val a = project(anchorA)
                val b = project(anchorB)
                dragging = MarkerDrag.pick(x, y, a?.x, a?.y, b?.x, b?.y)
            }
            MotionEvent.ACTION_MOVE -> {
                val which = dragging ?: return
                val old = (if (which == MarkerDrag.Which.A) anchorA else anchorB) ?: return
                val hit = floorHit(frame, x, y) ?: return
                // Keeps the old anchor's height and takes x and z from the new floor hit.
                val moved = MarkerDrag.moved(
                    old.pose.xyz().map { it.toDouble() }.toDoubleArray(),
                    hit.hitPose.tx().toDouble(),
                    hit.hitPose.tz().toDouble(),
                )
                // Height of the first plane the session knows of, or null when there is none; it
                // is passed to PlaneResnap with the moved point.
                val planeY = session?.getAllTrackables(Plane::class.java)?.firstOrNull()?.centerPose?.ty()?.toDouble()
                val p = PlaneResnap.resnap(moved, planeY)
                // The new anchor is created before the old one is detached, so without a session
                // the marker stays where it was.
                val anchor = session?.createAnchor(Pose.makeTranslation(p[0].toFloat(), p[1].toFloat(), p[2].toFloat())) ?: return
                old.detach()
                if (which == MarkerDrag.Which.A) anchorA = anchor else anchorB = anchor
                onAbChanged()
            }
            else -> dragging = null
        }
    }

    /**
     * Screen point of an anchor, but only when it is visible; a missing or off-screen anchor gives
     * null.
     */
    private fun project(anchor: Anchor?): WorldToScreen.ScreenPoint? =
        anchor?.let { WorldToScreen.project(it.pose, viewMtx, projMtx, viewW, viewH) }?.takeIf { it.visible }

    /** Walking readouts from the floor point under the screen centre, and the spoken calls. */
    private fun walk(frame: Frame, now: Long) {
        // The live distance is the smoothed horizontal offset from A to the floor under the screen
        // centre. Frames with no plane hit there leave the readout unchanged.
        val a = anchorA ?: return
        val hit = frame.hitTest(viewW / 2f, viewH / 2f).firstOrNull { it.trackable is Plane } ?: return
        val live = smoother.update((hit.hitPose.tx() - a.pose.tx()).toDouble(), (hit.hitPose.tz() - a.pose.tz()).toDouble())
        val near = OptionAMath.nearTwentyCue(live, targetM)
        val reached = OptionAMath.reachedTwentyMarkerCue(live, targetM)
        // The near cue is what moves WalkToB on to MarkB.
        if (near) machine.onNearTwentyCue(now)
        liveM = live
        walkPrompt = OptionACourseTrail.walkPrompt(reached, near, targetM)
        if (announce) {
            // Reaching the target calls the rounded target; otherwise the call is the last
            // interval mark passed. A mark is spoken only once it exceeds lastAnnouncedM.
            val target = targetM.roundToInt()
            val mark = if (reached) target else DistanceAnnouncer.markPassed(live, announceIntervalM)
            if (mark > lastAnnouncedM) {
                lastAnnouncedM = mark
                speaker?.speak(DistanceAnnouncer.phrase(mark, target))
            }
        }
    }

    /**
     * Projects both anchors with the current matrices and rates the parked view; unlike project,
     * off-screen points are kept along with their visible flag.
     */
    private fun assessPark() {
        val a = anchorA ?: return
        val b = anchorB ?: return
        val sa = WorldToScreen.project(a.pose, viewMtx, projMtx, viewW, viewH)
        val sb = WorldToScreen.project(b.pose, viewMtx, projMtx, viewW, viewH)
        screenA = sa
        screenB = sb
        assessment = OptionAEndOnPark.assess(
            OptionAEndOnPark.ScreenPoint(sa.x, sa.y, sa.visible),
            OptionAEndOnPark.ScreenPoint(sb.x, sb.y, sb.visible),
            viewW.toFloat(),
            viewH.toFloat(),
        )
    }

    /** Locks the lines where the parked phone sees them now, and reads the line-touch assist. */
    private fun lock() {
        // Reassesses first so the lock uses this frame's view; without both points and an
        // assessment, nothing is locked.
        assessPark()
        val sa = screenA ?: return
        val sb = screenB ?: return
        val park = assessment ?: return
        // onLock changes the phase only from Repositioning; the baking below runs whichever phase
        // the machine is in.
        machine.onLock(SystemClock.elapsedRealtime())
        bakedA = sa
        bakedB = sb
        // No foot tip is passed, so the assist is judged from A, B, the near end and the preset
        // thresholds alone.
        lineTouch = OptionALineTouch.evaluateFromAB(
            OptionALineTouch.ScreenPoint(sa.x, sa.y),
            OptionALineTouch.ScreenPoint(sb.x, sb.y),
            viewW.toFloat(),
            viewH.toFloat(),
            footTipScreen = null,
            nearEnd = park.nearEnd,
            thresholds = lineTouchPreset.thresholds,
        )
    }

    /** Pins at A and B, course dots (walked so far, then along A–B) and a flag pole at each end. */
    private fun drawScene() {
        // Pins are drawn first; the dots and flags below need A.
        scene.drawAnchors(anchorA, anchorB, viewMtx, projMtx)
        val a = anchorA?.pose ?: return
        val spacing = CourseProgress.dotSpacingM(targetM)
        val b = anchorB?.pose
        val ab = abMetres
        // Before B, the dots follow the walked, smoothed path up to the live distance; after B,
        // they lie on the straight A–B line.
        if (b == null || ab == null) {
            val marks = OptionACourseTrail.metreMarks(liveM ?: 0.0, targetM, spacing)
            scene.drawCourseDots(smoother.floorPoints(a.tx(), a.ty(), a.tz(), marks), marks.size, viewMtx, projMtx)
            return
        }
        // Each mark along the target course is passed through flagDistanceM, with targetM and the
        // measured A–B, before it is placed along A–B.
        val marks = OptionACourseTrail.metreMarks(targetM, targetM, spacing).map { EndLineCheck.flagDistanceM(it, targetM, ab) }
        val dots = OptionACourseTrail.worldPointsAlong(a.tx(), a.ty(), a.tz(), b.tx(), b.ty(), b.tz(), marks)
        scene.drawCourseDots(dots, marks.size, viewMtx, projMtx)
        // Without a course direction, no flags are drawn.
        val dir = FlagPoles.courseDirection(a.tx(), a.tz(), b.tx(), b.tz()) ?: return
        // Flags glow lit once the lines are locked.
        val lit = machine.phase == OptionAPhase.LockedRecording
        // One pole at the start mark 0 and one at targetM, each placed through flagDistanceM.
        for (mark in listOf(0.0, targetM)) {
            val base = FlagPoles.basePosition(a.tx(), a.ty(), a.tz(), dir[0], dir[1], EndLineCheck.flagDistanceM(mark, targetM, ab))
            scene.drawFlagPole(base, dir[0], dir[1], if (lit) FlagPoles.LIT_GLOW else FlagPoles.UNLIT_GLOW, lit, viewMtx, projMtx)
        }
    }

    /**
     * Queues work for the next GL frame; it runs inside drawFrame with that frame.
     */
    private fun onGl(job: (Frame) -> Unit) {
        glJobs.add(job)
    }

    // --- Park recording -------------------------------------------------------------------------

    private fun startParkRecording() {
        // Arms a recording of the parked view. The camera choice, cap, auto-stop and rotation are
        // fixed now from the prefs, targetM and the current device angle.
        val s = session ?: return
        val front = prefs.getBoolean(RecordingCamera.PREF_KEY, false)
        // Each recording gets a new file in dir stamped with wall-clock milliseconds; the folder
        // is created if needed.
        val file = File(dir.apply { mkdirs() }, "park_${System.currentTimeMillis()}.mp4")
        parkFile = file
        capS = RecordingCap.effectiveCapS(prefs.getInt(RecordingCap.PREF_KEY, 0), targetM)
        autoStopMs = ParkAutoStop.autoStopMs(targetM)
        recordingRotation = RecordingOrientation.recordingRotation(sensorOrientation(front), deviceDegrees, front)
        // The auto timer and its previous patches start empty for each recording.
        synchronized(autoTimer) { autoTimer.reset() }
        prevStartBand = null
        prevFinishBand = null
        parkNote = RecordingCamera.overlayNote(front)
        try {
            // The back camera records through the ARCore session to the file, while the front
            // camera hands over to CameraX. A failure to start leaves recording false and shows
            // the reason.
            if (front) startFrontRecording(file) else s.startRecording(RecordingConfig(s).setMp4DatasetUri(Uri.fromFile(file)))
        } catch (e: Exception) {
            parkNote = "Park recording could not start: ${e.message}"
            return
        }
        // Timing starts after a successful start request. For the front camera, the CameraX start
        // is still pending and can fail later in its listener.
        recStartMs = SystemClock.elapsedRealtime()
        recording = true
        main.post(recordingTick)
    }

    /** Labels the armed recording and stops it at the auto-stop, shortly after the finish, or at the cap. */
    private val recordingTick = object : Runnable {
        // Runs every 250 ms on the main thread. It stops at the cap, at the auto-stop, or
        // AFTER_FINISH_MS after the auto timer's finish. For example, capS 30 stops at 30000 ms
        // elapsed even if neither other rule fires.
        override fun run() {
            if (!recording) return
            val now = SystemClock.elapsedRealtime()
            val elapsed = now - recStartMs
            val finishedAt = synchronized(autoTimer) { autoTimer.finishMs }
            if (elapsed >= capS * 1000L || elapsed >= autoStopMs ||
                (finishedAt != null && now - finishedAt >= RecordingCap.AFTER_FINISH_MS)
            ) {
                stopParkRecording()
                return
            }
            // The label lines are cap progress, the auto-stop countdown, then the auto timer's
            // state.
            recLabel = listOf(
                RecordingCap.label(elapsed, capS),
                ParkAutoStop.countdownLabel(autoStopMs - elapsed),
                synchronized(autoTimer) { autoTimer.label(now) },
            ).joinToString("\n")
            main.postDelayed(this, 250L)
        }
    }

    private fun stopParkRecording() {
        // A second stop, whether from a key, the button, the tick or onPause, returns here.
        if (!recording) return
        recording = false
        main.removeCallbacks(recordingTick)
        // Duration runs from the start to this stop request.
        parkDurationMs = SystemClock.elapsedRealtime() - recStartMs
        val front = frontRecording
        if (front != null) {
            // The file is checked once CameraX has finalised it.
            front.stop()
        } else {
            // The ARCore path checks the file straight after stopping.
            session?.stopRecording()
            onParkFileReady()
        }
    }

    private fun onParkFileReady() {
        // Only an existing, non-empty file counts; otherwise the trial saves with no video.
        val video = OptionAParkVideo.resolveParkMp4(parkFile?.path)
        parkNote = if (video == null) {
            "No park video was recorded on this device — the trial saves without video."
        } else {
            saveToGallery(video)
            "Park video saved: ${video.name} (also in ${GallerySave.RELATIVE_DIR})"
        }
    }

    /** The front camera records through CameraX while the AR session is paused. */
    private fun startFrontRecording(file: File) {
        // Setting arPaused first stops onDrawFrame from updating the session before it is paused.
        arPaused = true
        session?.pause()
        // The provider arrives asynchronously; the listener runs on the main executor.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val provider = future.get()
                val capture = VideoCapture.withOutput(Recorder.Builder().build())
                // The capture rotation follows the device angle at arming.
                capture.targetRotation = RecordingOrientation.surfaceRotationFor(deviceDegrees)
                // Unbinds any earlier use case before binding the front camera to this activity's
                // lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, capture)
                frontRecording = capture.output.prepareRecording(this, FileOutputOptions.Builder(file).build())
                    .start(ContextCompat.getMainExecutor(this)) { event ->
                        if (event is VideoRecordEvent.Finalize) {
                            frontRecording = null
                            provider.unbindAll()
                            arPaused = false
                            session?.resume()
                            onParkFileReady()
                        }
                    }
            } catch (e: Exception) {
                // A setup failure undoes the arming: the tick is removed, the pause is lifted and
                // the session runs again.
                recording = false
                main.removeCallbacks(recordingTick)
                arPaused = false
                session?.resume()
                parkNote = "Front camera recording failed: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Sensor orientation of the first camera facing the requested way; 90 when none is found or
     * the lookup throws.
     */
    private fun sensorOrientation(front: Boolean): Int = try {
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        manager.cameraIdList.map { manager.getCameraCharacteristics(it) }
            .firstOrNull { it.get(CameraCharacteristics.LENS_FACING) == facing }
            ?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
    } catch (_: Exception) {
        90
    }

    private fun saveToGallery(video: File) {
        // Below Android Q the gallery copy is skipped; RELATIVE_PATH needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, GallerySave.displayName(video.name))
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, GallerySave.RELATIVE_DIR)
            // The rotation chosen at arming goes into the MediaStore orientation column.
            put(MediaStore.MediaColumns.ORIENTATION, recordingRotation)
        }
        try {
            // Copies the private file into a new MediaStore video; a failure only shows a toast,
            // and the private file stays.
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                contentResolver.openOutputStream(uri)?.use { out -> video.inputStream().use { it.copyTo(out) } }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Gallery save failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** AutoTimer's motion energies from the camera image around the near (start) and far (finish) ends. */
    private fun feedAutoTimer(frame: Frame, now: Long) {
        // Samples the image at the locked screen points; without them, nothing is fed.
        val a = bakedA ?: return
        val b = bakedB ?: return
        // The near end is A unless the park assessment says B; with no assessment it is also A.
        val nearIsA = assessment?.nearEnd != OptionALineTouch.NearEnd.B
        // Frames with no camera image yet are skipped, leaving the previous patches in place.
        val image = try {
            frame.acquireCameraImage()
        } catch (_: NotYetAvailableException) {
            return
        }
        // use closes the image even if sampling throws.
        image.use {
            val start = lumaPatch(it, if (nearIsA) a else b)
            val finish = lumaPatch(it, if (nearIsA) b else a)
            synchronized(autoTimer) {
                // Each end's energy compares this patch with the one from the last fed frame; the
                // first frame compares against null.
                autoTimer.update(now, AutoTimer.motionEnergy(prevStartBand, start), AutoTimer.motionEnergy(prevFinishBand, finish))
            }
            prevStartBand = start
            prevFinishBand = finish
        }
    }

    /** An 8×8 grid of luma samples around a view point; a portrait view sees the landscape image turned 90°. */
    private fun lumaPatch(image: Image, p: WorldToScreen.ScreenPoint): IntArray {
        // Maps the view point into Y-plane pixels. Example: a portrait view of 1080×2340 over a
        // 640×480 image is turned, so the point (540, 1170) gives fx 0.5 and fy 0.5, hence centre
        // (320, 240). Then step = 480/48 = 10, so the grid spans offsets −40 to +30 pixels.
        val plane = image.planes[0]
        // Turned when the image and the view disagree on which side is longer.
        val turned = (image.width > image.height) != (viewW > viewH)
        val fx = if (turned) p.y / viewH else p.x / viewW
        val fy = if (turned) 1f - p.x / viewW else p.y / viewH
        val cx = (fx * image.width).toInt()
        val cy = (fy * image.height).toInt()
        // The sampling step is one forty-eighth of the image height, and at least 1 pixel.
        val step = (image.height / 48).coerceAtLeast(1)
        return IntArray(64) { i ->
            val x = (cx + (i % 8 - 4) * step).coerceIn(0, image.width - 1)
            val y = (cy + (i / 8 - 4) * step).coerceIn(0, image.height - 1)
            // The byte offset uses the plane's row and pixel strides; the mask gives the unsigned
            // luma 0–255.
            plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
        }
    }

    // --- Save, share, return ----------------------------------------------------------------------

    private fun readIndex(): String? = File(dir, OptionATrialIndex.INDEX_FILE_NAME).takeIf { it.exists() }?.readText()

    /**
     * Saves only with an A–B distance and locked points. Otherwise nothing is written and the
     * screen stays as it is.
     */
    private fun saveTrial() {
        val ar = abMetres ?: return
        val a = bakedA ?: return
        val b = bakedB ?: return
        dir.mkdirs()
        // Wall-clock time names the trial and every sidecar.
        val now = System.currentTimeMillis()
        val trialId = "optiona_$now"
        val tape = tapeMetres
        // Percent error, like every tape-based value below, is null without a tape entry.
        val percent = tape?.let { OptionAMath.percentError(ar, it) }
        val video = OptionAParkVideo.resolveParkMp4(parkFile?.path)
        val park = assessment
        val touch = lineTouch
        val thresholds = lineTouchPreset.thresholds
        // Phase timings run up to now on elapsedRealtime, counted since the last markSessionStart
        // or remasure.
        val timings = machine.phaseTimingsMs(SystemClock.elapsedRealtime())

        // The overlay bake is built from the locked points, with the near end falling back to A
        // when there is no assessment.
        val recipe = OptionAOverlayBake.buildRecipe(
            OptionAOverlayBake.ScreenPoint(a.x, a.y),
            OptionAOverlayBake.ScreenPoint(b.x, b.y),
            viewW.toFloat(),
            viewH.toFloat(),
            nearEnd = park?.nearEnd ?: OptionALineTouch.NearEnd.A,
            videoPath = video?.path,
            thresholds = thresholds,
        )
        val bakeFile = File(dir, OptionAOverlayBake.suggestedSidecarFileName(now)).apply { writeText(recipe.toJson()) }
        // The still is kept only if writePng reports success.
        val stillFile = File(dir, OptionAOverlayStill.suggestedFileName(now)).takeIf { OptionAOverlayStill.writePng(recipe, it) }

        // Full trial record. It points to the bake, still and video, and carries the tracking
        // events and phase timings.
        val log = OptionATrialLog(
            trialId = trialId,
            deviceModel = Build.MODEL,
            arMetres = ar,
            tapeMetres = tape,
            percentError = percent,
            surfaceNote = surfaceNote,
            lightingNote = lightingNote,
            setbackNote = setbackNote,
            trackingEvents = trackingLog.snapshot(),
            phaseTimings = timings,
            appVersion = SessionState.appVersion,
            bakedScreenA = a.x to a.y,
            bakedScreenB = b.x to b.y,
            videoCaptured = video != null,
            videoPath = video?.path,
            parkRecordingDurationMs = parkDurationMs,
            videoByteLength = video?.length(),
            overlayBakePath = bakeFile.path,
            overlayStillPath = stillFile?.path,
            lineTouchAssist = touch?.let {
                LineTouchAssistSnapshot(
                    it.nearStatus.name, it.farStatus.name, it.note, lineTouchPreset.label,
                    thresholds.hitRadiusPx, thresholds.shortZoneDepthPx, thresholds.shortZoneLateralPx, thresholds.lineHalfLengthPx,
                )
            },
            endOnPark = park?.let { OptionAEndOnPark.toSnapshot(it) },
        )
        // One JSON file per trial, named by trialId.
        val trialFile = File(dir, "$trialId.json").apply { writeText(log.toJson()) }

        // The index row summarises the trial; absolute error and the pass bar also need the tape.
        val row = OptionATrialIndexRow(
            trialId = trialId,
            exportedAtEpochMs = now,
            arMetres = ar,
            tapeMetres = tape,
            absErrorMetres = tape?.let { OptionATrialSummary.absErrorMetres(ar, it) },
            withinPassBar = tape?.let { OptionAMath.withinPassBar(ar, it) },
            percentError = percent,
            surfaceNote = surfaceNote,
            lightingNote = lightingNote,
            setbackNote = setbackNote,
            videoCaptured = video != null,
            videoPath = video?.path,
            trialJsonPath = trialFile.path,
            parkRecordingDurationMs = parkDurationMs,
            videoByteLength = video?.length(),
            lineTouchThresholdPreset = lineTouchPreset.label,
            lineTouchNearStatus = touch?.nearStatus?.name,
            overlayStillPath = stillFile?.path,
            overlayBakePath = bakeFile.path,
            trackingLossRemeasureCount = trackingLog.remasureCount(),
            trackingLossRecoveredCount = trackingLog.recoveredCount(),
            endOnParkPoseKind = park?.kind?.name,
            endOnParkNearEnd = park?.nearEnd?.name,
            endOnParkCourseVerticality = park?.courseVerticality,
            deviceModel = Build.MODEL,
            phaseTimings = timings,
            appVersion = SessionState.appVersion,
        )
        // The row is appended to the current index text and the whole index is rewritten; the
        // court-day TSV is regenerated from the new index on each save.
        val index = OptionATrialIndex.appendRow(readIndex(), row)
        val indexFile = File(dir, OptionATrialIndex.INDEX_FILE_NAME).apply { writeText(index) }
        File(dir, OptionATrialIndex.COURT_DAY_TSV_FILE_NAME).writeText(OptionATrialIndex.toCourtDayTsv(index))

        val trial = OptionATrialSummary.buildLastTrial(
            arMetres = ar,
            tapeMetres = tape,
            surfaceNote = surfaceNote,
            lightingNote = lightingNote,
            setbackNote = setbackNote,
            videoPath = video?.path,
            trialJsonPath = trialFile.path,
            lineTouchNearStatus = touch?.nearStatus?.name,
            lineTouchThresholdPreset = lineTouchPreset.label,
            overlayStillPath = stillFile?.path,
            overlayBakePath = bakeFile.path,
            endOnParkPoseKind = park?.kind?.name,
            appVersion = SessionState.appVersion,
        )
        // Recorded in SessionState and kept here for the saved screen, for Done and for the next
        // setup's pass-bar readout.
        SessionState.recordOptionATrial(trial)
        lastTrial = trial

        // Share list in the order trial JSON, index, bake, still, video; any file that does not
        // resolve is left out.
        savedFiles = listOfNotNull(
            OptionATrialJson.resolveTrialJson(trialFile.path)?.let { it to OptionATrialJson.shareCaption(it.name) },
            OptionATrialIndexShare.resolveIndexJson(dir)?.let { it to OptionATrialIndexShare.shareCaption(it.name) },
            OptionAOverlayBake.resolveBakeJson(bakeFile.path)?.let { it to OptionAOverlayBake.shareCaption(it.name) },
            stillFile?.let { it to OptionAOverlayStill.shareCaption(it.name) },
            video?.let { it to OptionAParkVideo.shareCaption(it.name) },
        )

        // The next trial's presets advance to what the index asks for next.
        val nextCondition = OptionATrialIndex.suggestNextCondition(index)
        val nextLineTouch = OptionATrialIndex.suggestNextLineTouchPreset(index)
        // Hints are read from the index that now includes this trial.
        hints = listOfNotNull(
            OptionATrialIndex.sessionIndexHint(index),
            OptionATrialIndex.exportProgressHint(index, surfaceNote, lightingNote),
            OptionATrialIndex.matrixReadinessHint(OptionATrialIndex.matrixReadiness(index)),
            OptionATrialIndex.nextConditionHint(nextCondition),
            OptionATrialIndex.nextLineTouchPresetHint(nextLineTouch),
            OptionATrialIndex.lineTouchValidationHint(index),
            OptionATrialIndex.passBarSummaryHint(index),
            OptionATrialIndex.trackingLossSummaryHint(index),
            OptionATrialIndex.videoCaptureSummaryHint(index),
            OptionATrialIndex.burnSummaryHint(index),
            OptionATrialIndex.overlayStillSummaryHint(index),
            OptionATrialIndex.endOnParkSummaryHint(index),
            OptionATrialIndex.lineTouchStatusSummaryHint(index),
            OptionATrialIndex.setbackSummaryHint(index),
            OptionATrialIndex.deviceSummaryHint(index),
            OptionATrialIndex.appVersionSummaryHint(index),
            OptionATrialIndex.phaseTimingSummaryHint(index),
            OptionATrialIndex.parkDurationSummaryHint(index),
            OptionATrialIndex.sessionSpanSummaryHint(index),
            OptionATrialIndex.arMetresSummaryHint(index),
        )
        // Setup fields move to the suggestions so that New trial starts from them; a null
        // suggestion keeps the current value.
        nextCondition?.let { surfaceNote = it.surfaceNote; lightingNote = it.lightingNote }
        OptionATrialIndex.suggestNextSetback(index)?.let { setbackNote = it }
        nextLineTouch?.let { lineTouchPreset = OptionALineTouch.thresholdPresetFromLabel(it.thresholdPreset) }
        // The toast names the index file and any presets that advanced.
        val parts = OptionATrialIndex.exportAutoAdvanceToastParts(nextCondition, nextLineTouch)
        Toast.makeText(
            this,
            "Saved ${indexFile.name}" + if (parts.isEmpty()) "" else " · " + parts.joinToString(" · "),
            Toast.LENGTH_LONG,
        ).show()
        screen = Screen.Saved
    }

    private fun share(file: File, caption: String) {
        // Shares one saved file through the FileProvider with a MIME type chosen by its extension;
        // the read grant lets the receiving app open the content URI.
        val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file)
        val type = when (file.extension) {
            "json" -> "application/json"
            "png" -> "image/png"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
        val send = Intent(Intent.ACTION_SEND)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, caption)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, file.name))
    }

    /** RESULT_OK with the extras CertifyCourseScreen reads. */
    private fun returnResult(arMetres: Double, trial: OptionALastTrial?) {
        // The AR metres are always included; tape, pass bar and JSON path only when known, so a
        // guided return carries the distance alone.
        val data = Intent().putExtra(EXTRA_AR_METRES, arMetres)
        trial?.tapeMetres?.let { data.putExtra(EXTRA_TAPE_METRES, it) }
        trial?.withinPassBar?.let { data.putExtra(EXTRA_WITHIN_PASS_BAR, it) }
        trial?.trialJsonPath?.let { data.putExtra(EXTRA_TRIAL_JSON_PATH, it) }
        setResult(RESULT_OK, data)
        finish()
    }

    // --- Screens ----------------------------------------------------------------------------------

    @Composable
    private fun SetupContent() {
        // Scrolling setup form. Every field edits the activity's state directly, and Start goes
        // through the camera permission.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Option A — continuous AR measure", style = MaterialTheme.typography.headlineSmall)
            Text("App-Measured assist only — tape owns the metre. Never Official.", style = MaterialTheme.typography.labelLarge)
            Text("Surface", style = MaterialTheme.typography.titleMedium)
            CourtTrialPresetChips(OptionATrialSummary.SURFACE_PRESETS, surfaceNote) { surfaceNote = it }
            Text("Lighting", style = MaterialTheme.typography.titleMedium)
            CourtTrialPresetChips(OptionATrialSummary.LIGHTING_PRESETS, lightingNote) { lightingNote = it }
            Text("Setback", style = MaterialTheme.typography.titleMedium)
            CourtTrialPresetChips(OptionATrialSummary.SETBACK_PRESETS, setbackNote) { setbackNote = it }
            Text("Line-touch thresholds", style = MaterialTheme.typography.titleMedium)
            // These chips show the preset labels and map the chosen label back to a preset.
            CourtTrialPresetChips(OptionALineTouch.ThresholdPreset.entries.map { it.label }, lineTouchPreset.label) {
                lineTouchPreset = OptionALineTouch.thresholdPresetFromLabel(it)
            }
            OutlinedTextField(
                value = tapeText,
                onValueChange = { tapeText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Tape metres (optional)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            Text(
                OptionATrialSummary.setupOptionsSummary(surfaceNote, lightingNote, setbackNote, lineTouchPreset.label),
                style = MaterialTheme.typography.labelLarge,
            )
            // The pass-bar readout compares the previous trial's AR metres with the tape now
            // typed, and appears only when both exist.
            val tape = tapeMetres
            val previous = lastTrial
            if (tape != null && previous != null) {
                Text(OptionATrialSummary.passBarReadout(previous.arMetres, tape), style = MaterialTheme.typography.labelLarge)
            }
            Text("Park recording", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Front camera", modifier = Modifier.weight(1f))
                // The switch stores its value at once; startParkRecording reads the pref, not
                // frontCamera.
                Switch(checked = frontCamera, onCheckedChange = {
                    frontCamera = it
                    prefs.edit().putBoolean(RecordingCamera.PREF_KEY, it).apply()
                })
            }
            Text(RecordingCamera.overlayNote(frontCamera), style = MaterialTheme.typography.labelMedium)
            OutlinedTextField(
                value = capText,
                onValueChange = { text ->
                    capText = text
                    prefs.edit().putInt(RecordingCap.PREF_KEY, text.trim().toIntOrNull() ?: 0).apply()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Safety cap, seconds (blank: ${RecordingCap.defaultCapS(targetM)} s)") },
                supportingText = { Text("${RecordingCap.MIN_S}–${RecordingCap.MAX_S} s") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // The sound settings update the announce fields live; startMeasure reloads them from
            // BeepVolumePrefs anyway.
            BeepSoundSettings(
                showAnnounce = true,
                onAnnounceChanged = { on, interval ->
                    announce = on
                    announceIntervalM = interval
                },
            )
            setupNote?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { requestStart() }, modifier = Modifier.fillMaxWidth()) { Text("Start AR measure") }
            OutlinedButton(onClick = { finish() }, modifier = Modifier.fillMaxWidth()) { Text("Back") }
        }
    }

    /**
     * Camera view with the phase overlay on top.
     */
    @Composable
    private fun MeasureContent() {
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                factory = { context ->
                    GLSurfaceView(context).apply {
                        // Keeps the GL context over a pause so the created textures stay valid.
                        preserveEGLContextOnPause = true
                        setEGLContextClientVersion(2)
                        // RGBA with 8 bits per channel, a 16-bit depth buffer and no stencil.
                        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
                        setRenderer(renderer)
                        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                        // Action and position are copied out because the MotionEvent is recycled
                        // after dispatch; they are handled on the GL thread against the next
                        // frame, and the view always consumes the touch.
                        setOnTouchListener { view, event ->
                            val action = event.actionMasked
                            val x = event.x
                            val y = event.y
                            onGl { onTouch(it, action, x, y) }
                            if (action == MotionEvent.ACTION_UP) view.performClick()
                            true
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MeasureOverlay()
            }
        }
    }

    /**
     * Prompt and controls for the current phase, then any hit or tracking warning.
     */
    @Composable
    private fun MeasureOverlay() {
        val white = Color.White
        when (phase) {
            OptionAPhase.Scanning -> Text("Scanning for the floor — aim at the floor and move the phone slowly.", color = white)
            OptionAPhase.MarkA -> Text("Floor found — tap the floor at Line A.", color = white)
            OptionAPhase.WalkToB, OptionAPhase.MarkB -> {
                Text(CourseProgress.readout(liveM), color = white, style = MaterialTheme.typography.displaySmall)
                // Progress row of CourseProgress.SLOTS dots, filled by the live distance against
                // targetM.
                val filled = CourseProgress.filledSlots(liveM ?: 0.0, targetM)
                Text("●".repeat(filled) + "○".repeat(CourseProgress.SLOTS - filled), color = white)
                Text(walkPrompt.ifEmpty { "Walk toward Point B · watch distance" }, color = white)
            }
            OptionAPhase.Repositioning -> {
                abMetres?.let { Text("A–B: %.2f m (App-Measured)".format(it), color = white, style = MaterialTheme.typography.titleLarge) }
                endCheck?.let { Text(it.note, color = white) }
                Text(OptionAEndOnPark.repositionPrompt(assessment), color = white)
                Text("Drag A or B on the floor to adjust.", color = white)
                // Lock and re-measure are queued to the GL thread because they work on the anchors
                // there.
                Button(onClick = { onGl { lock() } }) { Text(OptionAEndOnPark.lockButtonLabel(assessment)) }
            }
            OptionAPhase.LockedRecording -> LockedOverlay()
            OptionAPhase.TrackingLost -> {
                Text("Tracking lost — re-measure from Line A.", color = white)
                Button(onClick = { onGl { remeasure() } }) { Text("Re-measure") }
            }
        }
        hitNote?.let { Text(it, color = Color.Yellow) }
        trackingNote?.let { Text(it, color = Color.Yellow) }
    }

    /**
     * Locked phase: result, badges, park-recording controls and Save, which is disabled while a
     * recording runs.
     */
    @Composable
    private fun LockedOverlay() {
        val white = Color.White
        val ab = abMetres
        if (ab != null) Text("A–B: %.2f m (App-Measured)".format(ab), color = white, style = MaterialTheme.typography.titleLarge)
        Text(OptionAEndOnPark.yellowLineVerifyBadge(), color = Color.Yellow)
        lineTouch?.let { Text("Line-touch near (assist): ${it.nearStatus.name} — ${it.note}", color = white) }
        val tape = tapeMetres
        if (ab != null && tape != null) Text(OptionATrialSummary.passBarReadout(ab, tape), color = white)
        if (recording) {
            Text(recLabel, color = white)
            Button(onClick = { stopParkRecording() }) { Text("Stop recording") }
        } else {
            OutlinedButton(onClick = { startParkRecording() }) { Text("Arm park recording", color = white) }
        }
        parkNote?.let { Text(it, color = white) }
        Button(onClick = { saveTrial() }, enabled = !recording) { Text("Save trial") }
    }

    /**
     * Result screen: summary, index hints and share buttons. New trial returns to setup with the
     * advanced presets, and Done returns the saved trial.
     */
    @Composable
    private fun SavedContent() {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Trial saved (App-Measured)", style = MaterialTheme.typography.headlineSmall)
            lastTrial?.let { trial ->
                OptionATrialSummary.certifySummaryLines(trial).forEach { Text(it, style = MaterialTheme.typography.labelLarge) }
            }
            hints.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            savedFiles.forEach { (file, caption) ->
                OutlinedButton(onClick = { share(file, caption) }, modifier = Modifier.fillMaxWidth()) { Text("Share ${file.name}") }
            }
            // The session and anchors stay until Start runs startMeasure again.
            OutlinedButton(onClick = { screen = Screen.Setup }, modifier = Modifier.fillMaxWidth()) { Text("New trial") }
            Button(
                onClick = { lastTrial?.let { returnResult(it.arMetres, it) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Done") }
        }
    }

    /**
     * Result extra keys read by the caller, the FileProvider authority used by share, and the
     * prefs file name.
     */
    companion object {
        const val EXTRA_AR_METRES = "ar_estimated_metres"
        const val EXTRA_TAPE_METRES = "tape_metres"
        const val EXTRA_WITHIN_PASS_BAR = "within_pass_bar"
        const val EXTRA_TRIAL_JSON_PATH = "trial_json_path"
        const val FILE_PROVIDER_AUTHORITY = "com.pelbevio.beep.fileprovider"
        private const val PREFS_NAME = "optiona"

        /**
         * Anchor position as x, y, z.
         */
        private fun Pose.xyz(): FloatArray = floatArrayOf(tx(), ty(), tz())
    }
}

/** Wrapping row of filter chips; the chip matching [selected] (case-insensitive) is shown as selected. */
@Composable
private fun CourtTrialPresetChips(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Options keep their given order, and onSelect receives the option text as listed.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEach { option ->
            FilterChip(
                selected = selected.equals(option, ignoreCase = true),
                onClick = { onSelect(option) },
                label = { Text(option) },
            )
        }
    }
}
