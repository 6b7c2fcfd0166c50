/*
 * Holds the preference key for the recording camera choice and builds the note saying whether that
 * camera keeps the AR overlay.
 */
package com.pelbevio.beep.ar.optiona

object RecordingCamera {
    const val PREF_KEY = "rec_camera_front"
    
    fun overlayNote(front: Boolean): String = if (front)
        "Front camera: recorded WITHOUT the AR overlay (ARCore course tracking needs the rear camera). The measured course (App-Measured distance, A/B) is kept with the trial."
    else
        "Rear camera: AR overlay course stays available."
}
