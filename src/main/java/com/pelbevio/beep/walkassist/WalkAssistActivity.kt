/*
 * Hosts a walk-distance assist: the activity builds an ImuWalkEstimator, asks for any missing
 * camera and (API 29+) activity-recognition permissions, then shows a Compose screen driving that
 * estimator. The screen copies the estimator's readings into Compose state every 100 ms and lets
 * the user set stride, start, mark line A and then line B. "Use this estimate" needs both lines
 * marked and a non-null distance. The distance is then stored in SessionState and returned in the
 * result intent. The estimator is stopped when the screen leaves composition and reset when the
 * activity is destroyed.
 */
package com.pelbevio.beep.walkassist

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.ui.theme.BeepTheme
import kotlinx.coroutines.delay

/**
 * Walk-assist screen backed by an [ImuWalkEstimator]. Returns the estimated
 * distance (metres) as [EXTRA_IMU_METRES] in the result Intent.
 */
class WalkAssistActivity : ComponentActivity() {

    /**
     * Set in onCreate before setContent, which dereferences it with !!, and cleared in onDestroy.
     */
    var estimator: ImuWalkEstimator? = null

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires; the grant result is discarded and CameraPreviewBox checks
     * the camera permission itself when it composes.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        estimator = ImuWalkEstimator(this)

        // ACTIVITY_RECOGNITION is only added from API 29 (Q); the filter keeps only ungranted
        // entries, so with camera already granted on API 33 just ACTIVITY_RECOGNITION is
        // requested.
        val needed = buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // No dialog is launched when every needed permission is already granted.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())

        setContent {
            BeepTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // onFinish returns RESULT_OK with EXTRA_IMU_METRES as a Double when metres is
                    // non-null, otherwise RESULT_CANCELED with an empty intent; onCancel returns
                    // RESULT_CANCELED with no data, and both finish the activity.
                    WalkAssistScreen(
                        estimator = estimator!!,
                        onFinish = { metres: Float? ->
                            SessionState.lastImuEstimateMetres = metres?.toDouble()
                            val data = Intent().apply { metres?.let { putExtra(EXTRA_IMU_METRES, it.toDouble()) } }
                            setResult(if (metres != null) RESULT_OK else RESULT_CANCELED, data)
                            finish()
                        },
                        onCancel = {
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                    )
                }
            }
        }
    }

    /**
     * Resets the estimator before dropping the reference; the screen's DisposableEffect separately
     * calls stop when its composition is disposed.
     */
    override fun onDestroy() {
        estimator?.reset()
        estimator = null
        super.onDestroy()
    }

    companion object {
        /**
         * Read by the caller as a Double; it is absent whenever the result is RESULT_CANCELED.
         */
        const val EXTRA_IMU_METRES = "imu_estimated_metres"
    }
}

/**
 * Camera preview + IMU walk estimator. Optional assist — [ImuWalkEstimator] or tape.
 */
@Composable
fun WalkAssistScreen(
    estimator: ImuWalkEstimator,
    onFinish: (metres: Float) -> Unit,
    onCancel: () -> Unit
) {
    // Seeded once from the estimator; the polling loop keeps the other values in sync, but
    // strideLength changes only through the slider and Reset.
    var strideLength by remember { mutableFloatStateOf(estimator.strideLengthMetres) }
    var liveEstimate by remember { mutableStateOf<Float?>(null) }
    var stepCount by remember { mutableStateOf(0) }
    var anchorA by remember { mutableStateOf(false) }
    var anchorB by remember { mutableStateOf(false) }
    var running by remember { mutableStateOf(false) }
    var straightOk by remember { mutableStateOf(true) }
    var hasStepSensor by remember { mutableStateOf(estimator.hasStepSensor) }

    // Poll the estimator every 100 ms to mirror its state into the UI.
    LaunchedEffect(estimator) {
        // Runs until the effect is cancelled when the screen leaves composition or the estimator
        // key changes, with delay as the cancellation point; each tick overwrites values set
        // locally by the buttons with the estimator's own.
        while (true) {
            liveEstimate = estimator.estimatedDistanceMeters
            stepCount = estimator.stepCount
            anchorA = estimator.isAnchorAMarked
            anchorB = estimator.isAnchorBMarked
            running = estimator.isRunning
            straightOk = estimator.isRoughlyStraightHint
            hasStepSensor = estimator.hasStepSensor
            delay(100)
        }
    }

    // Keyed on Unit so it is set up once, and stop runs when the screen is disposed, e.g. after
    // finish().
    DisposableEffect(Unit) {
        onDispose { estimator.stop() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("Walk assist", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Assist only — type tape/laser metres to certify",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Camera preview + IMU step/stride estimate. Drifts. Never official. Never GPS.",
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(12.dp))

        CameraPreviewBox(modifier = Modifier.fillMaxWidth().height(240.dp))

        Spacer(Modifier.height(12.dp))
        // Shows a dash until the estimator reports a distance; the format uses the default locale,
        // so 12.346 becomes "12.35 m" or "12,35 m".
        val estText = liveEstimate?.let { String.format("%.2f m", it) } ?: "—"
        Text("Live estimate: $estText · steps $stepCount", style = MaterialTheme.typography.titleLarge)
        Text(
            if (!hasStepSensor) "Using accelerometer peak fallback (no step sensor)"
            else "Using hardware step sensor × stride",
            style = MaterialTheme.typography.labelLarge
        )
        // The straightness hint appears only between marking A and marking B, i.e. while the
        // measured walk is in progress.
        if (anchorA && !anchorB) {
            Text(
                if (straightOk) "Hint: walking roughly straight" else "Hint: yaw drift high — try a straighter path",
                style = MaterialTheme.typography.labelLarge
            )
        }
        Spacer(Modifier.height(12.dp))

        Text(String.format("Stride length: %.2f m", strideLength), style = MaterialTheme.typography.bodyLarge)
        // Limits stride to 0.4–1.2 m and pushes each change straight to the estimator, so the next
        // poll reflects it.
        Slider(
            value = strideLength,
            onValueChange = {
                strideLength = it
                estimator.strideLengthMetres = it
            },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0.4f..1.2f
        )

        Spacer(Modifier.height(8.dp))
        // Disabled while running; the local running flag is set at once and later confirmed or
        // overwritten by polling.
        Button(
            onClick = {
                estimator.start()
                running = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running
        ) { Text(if (running) "Walking…" else "Start walk") }

        Spacer(Modifier.height(8.dp))
        // Starts the estimator if needed, so marking A can be the first action. It is enabled
        // before A or after B, so pressing it again after B begins a new measurement by clearing
        // anchorB.
        OutlinedButton(
            onClick = {
                if (!running) estimator.start()
                estimator.markAnchorA()
                anchorA = true
                anchorB = false
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !anchorA || anchorB
        ) { Text(if (anchorA && !anchorB) "Line A marked" else "Mark Line A") }

        Spacer(Modifier.height(8.dp))
        // B can only be marked once, after A.
        OutlinedButton(
            onClick = {
                estimator.markAnchorB()
                anchorB = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = anchorA && !anchorB
        ) { Text(if (anchorB) "Line B marked" else "Mark Line B") }

        Spacer(Modifier.height(8.dp))
        // Restores stride to DEFAULT_STRIDE_METRES (0.75 m) in both UI and estimator and clears
        // the mirrored state immediately rather than waiting for the next poll.
        OutlinedButton(
            onClick = {
                estimator.reset()
                strideLength = WalkDistanceMath.DEFAULT_STRIDE_METRES
                estimator.strideLengthMetres = strideLength
                liveEstimate = null
                stepCount = 0
                anchorA = false
                anchorB = false
                running = false
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Reset") }

        Spacer(Modifier.height(16.dp))
        // enabled reads the estimator directly and is only re-evaluated on recomposition, which
        // polled state changes trigger. The click re-reads the distance and does nothing if it is
        // null.
        Button(
            onClick = {
                estimator.estimatedDistanceMeters?.let { onFinish(it) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = anchorA && anchorB && estimator.estimatedDistanceMeters != null
        ) { Text("Use this estimate") }

        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}

/**
 * Shows the back camera preview bound to the composition's lifecycle owner, or a message if camera
 * permission was not granted when this composed.
 */
@Composable
private fun CameraPreviewBox(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (!hasCamera) {
            Text("Camera permission needed for preview", style = MaterialTheme.typography.bodyLarge)
            // Box is inline, so this returns from CameraPreviewBox itself and skips the
            // AndroidView.
            return
        }
        // The factory runs once per view creation; the provider arrives asynchronously and the
        // listener runs on the main executor.
        AndroidView(
            factory = { ctx ->
                PreviewView(ctx).also { previewView ->
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                    cameraProviderFuture.addListener({
                        try {
                            val cameraProvider = cameraProviderFuture.get()
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }
                            // Clears use cases bound earlier on the process-wide provider before
                            // binding this preview.
                            cameraProvider.unbindAll()
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview
                            )
                        } catch (e: Exception) {
                            // A bind failure, such as having no back camera, is only logged; the
                            // preview stays blank and the rest of the screen keeps working.
                            Log.w("WalkAssist", "CameraX bind failed: ${e.message}")
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
