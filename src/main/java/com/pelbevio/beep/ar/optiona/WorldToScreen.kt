package com.pelbevio.beep.ar.optiona

import android.opengl.Matrix
import com.google.ar.core.Pose

/**
 * Projects an ARCore world-space pose into screen pixel coordinates.
 *
 * This is a pure computation function.
 *
 * Projection math (column-major, as ARCore provides):
 *   clipPos  = projectionMtx × viewMtx × worldPos   (4-vector)
 *   ndcX     = clipX / clipW                         in [-1, 1]
 *   ndcY     = clipY / clipW                         in [-1, 1]  (+1 = top in GL convention)
 *   screenX  = (ndcX + 1) / 2 × viewW
 *   screenY  = (1 - ndcY) / 2 × viewH               (flip Y: screen-space origin is top-left)
 *
 * Visibility: a point is considered on-screen when its NDC x and y lie within
 * ±1.2 (and, for [project], its NDC z lies within [-1, 1]).
 */
object WorldToScreen {

    /**
     * Coordinates are pixels from the top-left; a rejected clip w yields 0, 0 with visible false.
     */
    data class ScreenPoint(
        val x: Float,
        val y: Float,
        /** False when the point is behind the camera or outside the visible range. */
        val visible: Boolean,
    )

    /**
     * @param pose — world-space Pose from ARCore
     * @param viewMatrix — 4×4 view matrix
     * @param projectionMatrix — 4×4 projection matrix
     * @param viewWidth — surface width in pixels
     * @param viewHeight — surface height in pixels
     */
    fun project(
        pose: Pose,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        viewWidth: Int,
        viewHeight: Int,
    ): ScreenPoint {
        // Homogeneous world position.
        val world = floatArrayOf(pose.tx(), pose.ty(), pose.tz(), 1f)

        // Apply view matrix → camera space.
        val viewPos = FloatArray(4)
        /**
         * A separate output array is needed, because multiplyMV leaves the result undefined when
         * it overlaps an input.
         */
        Matrix.multiplyMV(viewPos, 0, viewMatrix, 0, world, 0)

        // Apply projection → clip space.
        val clipPos = FloatArray(4)
        Matrix.multiplyMV(clipPos, 0, projectionMatrix, 0, viewPos, 0)

        // Guard against degenerate w.
        if (clipPos[3] == 0f) return ScreenPoint(0f, 0f, false)

        // Perspective divide → NDC.
        val ndcX = clipPos[0] / clipPos[3]
        /**
         * Negative w passes the guard above, so for such points visibility rests on the
         * depth-range check.
         */
        val ndcY = clipPos[1] / clipPos[3]
        val ndcZ = clipPos[2] / clipPos[3]

        // NDC → screen pixels.
        // X: left = 0 … right = viewWidth
        val sx = (ndcX + 1f) * 0.5f * viewWidth
        // Y: NDC +1 (top) → screen 0 (top-left origin); NDC -1 (bottom) → screen viewHeight
        val sy = (1f - ndcY) * 0.5f * viewHeight

        // Visible when z is within the NDC depth range and x and y lie within
        // a ±1.2 margin around the clip planes.
        val visible = ndcZ in -1f..1f && ndcX in -1.2f..1.2f && ndcY in -1.2f..1.2f

        /**
         * x and y are returned even when not visible and can fall outside the view.
         */
        return ScreenPoint(sx, sy, visible)
    }

    /**
     * Variant taking raw world coordinates instead of an ARCore Pose.
     * Points with non-positive clip w (behind the camera) are never visible.
     */
    fun projectXyz(
        x: Float, y: Float, z: Float,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        viewWidth: Int,
        viewHeight: Int,
    ): ScreenPoint {
        val world = floatArrayOf(x, y, z, 1f)
        val viewPos = FloatArray(4)
        Matrix.multiplyMV(viewPos, 0, viewMatrix, 0, world, 0)
        val clipPos = FloatArray(4)
        Matrix.multiplyMV(clipPos, 0, projectionMatrix, 0, viewPos, 0)
        // Dividing by a negative w would flip signs and could place a point behind the camera
        // inside the margin.
        if (clipPos[3] <= 0f) return ScreenPoint(0f, 0f, false)

        val ndcX = clipPos[0] / clipPos[3]
        val ndcY = clipPos[1] / clipPos[3]
        // Example: ndcX 0.5 and ndcY 0.5 in a 1080×1920 view give sx 810 and sy 480.
        val sx = (ndcX + 1f) * 0.5f * viewWidth
        val sy = (1f - ndcY) * 0.5f * viewHeight
        // There is no depth test here, and the ±1.2 margin lets a visible sx range from -108 to
        // 1188 for width 1080.
        val visible = ndcX in -1.2f..1.2f && ndcY in -1.2f..1.2f
        return ScreenPoint(sx, sy, visible)
    }
}
