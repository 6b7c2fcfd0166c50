package com.pelbevio.beep.walkassist

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.ui.theme.BeepTheme

/**
 * Walk-assist screen backed by an [ImuWalkEstimator]. Returns the estimated
 * distance (metres) as [EXTRA_IMU_METRES] in the result Intent.
 */
class WalkAssistActivity : ComponentActivity() {

    var estimator: ImuWalkEstimator? = null

    /**
     * The result is ignored, so the screen opens whether or not the permissions are granted.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent because the screen dereferences it with !! below.
        estimator = ImuWalkEstimator(this)

        val needed = buildList {
            add(Manifest.permission.CAMERA)
            // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q), so older devices
            // never request it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested; when all are held, no dialog appears.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())

        setContent {
            BeepTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // A null estimate clears SessionState, omits the extra and returns
                    // RESULT_CANCELED.
                    WalkAssistScreen(
                        estimator = estimator!!,
                        onCommit = { metres ->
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

    override fun onDestroy() {
        // Reset before the reference is dropped so the estimator's state does not outlive the
        // activity.
        estimator?.reset()
        estimator = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_IMU_METRES = "imu_estimated_metres"
    }
}
