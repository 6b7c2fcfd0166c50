package com.pelbevio.beep.sprint

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun SprintCaptureContent(activity: SprintCaptureActivity) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // Review shows the review screen; every other phase falls back to the capture screen.
        when (activity.phase) {
            SprintCaptureActivity.Phase.Review -> activity.ReviewScreen()
            else -> activity.CaptureScreen()
        }
    }
}
