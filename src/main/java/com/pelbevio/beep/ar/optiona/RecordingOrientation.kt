package com.pelbevio.beep.ar.optiona

/**
 * Pure portrait-recording orientation math.
 *
 * Derives the recording rotation from the real device tilt and camera facing rather than from a
 * display rotation enum, whose 0/90/180/270 convention does not match the tilt angle.
 */
object RecordingOrientation {

    /**
     * Snap a raw 0..359 device tilt angle to the nearest of 0/90/180/270.
     * Returns [previous] (defaulting to 0) for a negative (unknown) reading.
     */
    fun snapDeviceDegrees(rawDegrees: Int, previous: Int = 0): Int {
        if (rawDegrees < 0) return previous
        // Folds readings of 360 and above back into 0..359.
        val d = ((rawDegrees % 360) + 360) % 360
        // Adding 45 rounds to the nearest quarter, and % 4 wraps 315..359 to 0; for example, 44 ->
        // 0, 45 -> 90, 350 -> 0.
        return ((d + 45) / 90) % 4 * 90
    }

    /**
     * The recording rotation for a camera with intrinsic [sensorOrientation], given the device
     * tilt [deviceDegrees] (snapped with [snapDeviceDegrees]).
     *
     * Back camera:  (sensorOrientation + deviceDegrees) mod 360
     * Front camera: (sensorOrientation - deviceDegrees + 360) mod 360
     */
    fun recordingRotation(
        sensorOrientation: Int,
        deviceDegrees: Int,
        frontFacing: Boolean = false,
    ): Int {
        val sensor = ((sensorOrientation % 360) + 360) % 360
        // The tilt is snapped here, so raw readings are accepted; a negative tilt counts as 0.
        val device = snapDeviceDegrees(deviceDegrees)
        // The +360 keeps the front-camera difference non-negative before the mod; for example,
        // sensor 270 and device 90 give 180 for front and 0 for back.
        val raw = if (frontFacing) sensor - device + 360 else sensor + device
        return raw % 360
    }

    /**
     * The display-rotation enum ([android.view.Display] ROTATION_0..3) for the device tilt.
     */
    fun surfaceRotationFor(deviceDegrees: Int): Int = when (snapDeviceDegrees(deviceDegrees)) {
        // Tilt degrees and the rotation enum run in opposite directions, so 90 and 270 swap.
        90 -> 3   // ROTATION_270 — landscape held one way
        180 -> 2  // ROTATION_180 — upside-down portrait
        270 -> 1  // ROTATION_90  — landscape the other way
        else -> 0 // ROTATION_0   — upright portrait
    }

    /**
     * Whether a recording at encoded [width]x[height] played with [rotation] renders tall
     * (portrait). A rotation of 90/270 swaps the axes.
     */
    fun isPortraitPlayback(width: Int, height: Int, rotation: Int): Boolean {
        val h = ((rotation % 360) + 360) % 360
        return when (h) {
            90, 270 -> width > height
            else -> height > width
        }
    }
}
