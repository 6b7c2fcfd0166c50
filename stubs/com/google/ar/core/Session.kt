// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls.
package com.google.ar.core

import android.content.Context

/**
 * The AR device: a phone held over a flat, horizontal floor at [FLOOR_Y].
 *
 * The floor is found on the first [update]. The camera is wherever [cameraPose] was last set, as a
 * person walking would move the phone; [tracking] can be lost and found again. Anchors keep their
 * pose. There is no camera image, and [startRecording] records nothing.
 */
class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * Stand-in control: the phone's pose, set by whoever moves the phone. It starts 1.4 m above the
     * floor at the origin, looking along -Z and tilted 45° down.
     */
    var cameraPose: Pose = Pose(floatArrayOf(0f, 1.4f, 0f), floatArrayOf(-0.38268343f, 0f, 0f, 0.9238795f))

    /** Stand-in control: false while tracking is lost. */
    var tracking: Boolean = true

    private var floor: Plane? = null
    private var widthPx = 1080
    private var heightPx = 1920
    private var geometryChanged = true

    fun configure(@Suppress("UNUSED_PARAMETER") config: Config) = Unit

    fun resume() = Unit

    fun pause() = Unit

    fun close() = Unit

    fun setCameraTextureName(@Suppress("UNUSED_PARAMETER") textureId: Int) = Unit

    fun setDisplayGeometry(@Suppress("UNUSED_PARAMETER") rotation: Int, widthPx: Int, heightPx: Int) {
        this.widthPx = widthPx
        this.heightPx = heightPx
        geometryChanged = true
    }

    fun update(): Frame {
        val state = if (tracking) TrackingState.TRACKING else TrackingState.PAUSED
        if (floor == null && tracking) floor = Plane(Pose.makeTranslation(0f, FLOOR_Y, 0f))
        val frame = Frame(Camera(cameraPose, state, widthPx.toFloat() / heightPx), floor, widthPx, heightPx, geometryChanged)
        geometryChanged = false
        return frame
    }

    fun <T : Trackable> getAllTrackables(filterType: Class<T>): Collection<T> =
        listOfNotNull(floor).filterIsInstance(filterType)

    fun createAnchor(pose: Pose): Anchor = Anchor(pose)

    /** Accepted, but nothing is recorded: no file appears at the configured place. */
    fun startRecording(@Suppress("UNUSED_PARAMETER") config: RecordingConfig) = Unit

    fun stopRecording() = Unit

    companion object {
        const val FLOOR_Y = 0f
    }
}
