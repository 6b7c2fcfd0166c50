/*
 * Passes raw orientation readings to RecordingOrientation.snapDeviceDegrees and stores the snapped
 * result in the activity's deviceDegrees.
 */
package com.pelbevio.beep.sprint

import android.view.OrientationEventListener
import com.pelbevio.beep.ar.optiona.RecordingOrientation

internal class SprintCaptureOrientationListener(
    private val activity: SprintCaptureActivity,
) : OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        // The current deviceDegrees goes in too, so the snapped value can depend on the previous
        // one.
        activity.deviceDegrees = RecordingOrientation.snapDeviceDegrees(
            orientation,
            activity.deviceDegrees,
        )
    }
}
