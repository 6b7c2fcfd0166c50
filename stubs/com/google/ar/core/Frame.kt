// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

import android.media.Image
import android.opengl.Matrix
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.FloatBuffer
import kotlin.math.tan

/** One update of the device: the [camera] and what a screen point looks at. No camera image. */
class Frame internal constructor(
    val camera: Camera,
    private val floor: Plane?,
    private val widthPx: Int,
    private val heightPx: Int,
    private val displayGeometryChanged: Boolean,
) {
    fun hasDisplayGeometryChanged(): Boolean = displayGeometryChanged

    /** The display is never rotated against the camera here, so the coordinates pass through. */
    fun transformDisplayUvCoords(uvCoords: FloatBuffer, outUvCoords: FloatBuffer) {
        val start = uvCoords.position()
        outUvCoords.position(0)
        outUvCoords.put(uvCoords)
        outUvCoords.position(0)
        uvCoords.position(start)
    }

    /**
     * Casts the ray from the camera through screen point ([xPx], [yPx]) onto the floor. Empty when
     * the floor is not found yet, tracking is lost, or the ray does not go down to the floor.
     */
    fun hitTest(xPx: Float, yPx: Float): List<HitResult> {
        if (floor == null || camera.trackingState != TrackingState.TRACKING) return emptyList()
        val aspect = widthPx.toFloat() / heightPx
        val tanHalf = tan(Math.toRadians(Camera.FOV_Y_DEG / 2.0)).toFloat()
        val local = floatArrayOf(
            (2f * xPx / widthPx - 1f) * tanHalf * aspect,
            (1f - 2f * yPx / heightPx) * tanHalf,
            -1f,
            0f,
        )
        val m = FloatArray(16)
        camera.pose.toMatrix(m, 0)
        val dir = FloatArray(4)
        Matrix.multiplyMV(dir, 0, m, 0, local, 0)
        val floorY = floor.centerPose.ty()
        val t = (floorY - camera.pose.ty()) / dir[1]
        if (dir[1] >= 0f || t <= 0f) return emptyList()
        val hit = Pose.makeTranslation(camera.pose.tx() + dir[0] * t, floorY, camera.pose.tz() + dir[2] * t)
        return listOf(HitResult(hit, floor))
    }

    fun acquireCameraImage(): Image = throw NotYetAvailableException("The stand-in device has no camera image")
}
