// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

import android.opengl.Matrix

/** The phone's camera in one [Frame]: its [pose] and the matrices that follow from it. */
class Camera internal constructor(
    val pose: Pose,
    val trackingState: TrackingState,
    private val aspect: Float,
) {
    /** World → camera: the inverse of [pose]. */
    fun getViewMatrix(viewMatrix: FloatArray, offset: Int) {
        val m = FloatArray(16)
        pose.toMatrix(m, 0)
        Matrix.invertM(viewMatrix, offset, m, 0)
    }

    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        Matrix.perspectiveM(dest, offset, FOV_Y_DEG, aspect, near, far)
    }

    internal companion object {
        const val FOV_Y_DEG = 60f
    }
}
