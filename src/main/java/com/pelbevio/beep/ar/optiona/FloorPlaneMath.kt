package com.pelbevio.beep.ar.optiona

import kotlin.math.sqrt

/**
 * Pure floor-plane reasoning.
 *
 * `horizontalDistance` is a floor-plane-projected chord, not a walked arc.
 * Points that are too close to or above the phone (ceiling) or more than
 * [MAX_BELOW_CAMERA_M] below it are rejected by [checkHit].
 */
object FloorPlaneMath {

    /**
     * Distance between two ARCore world points, projected onto a floor plane
     * whose up direction is (upX, upY, upZ). Removes only the component of the
     * displacement along that up axis, never any in-plane component.
     */
    fun horizontalDistance(
        ax: Double, ay: Double, az: Double,
        bx: Double, by: Double, bz: Double,
        upX: Double = 0.0, upY: Double = 1.0, upZ: Double = 0.0,
    ): Double {
        val dx = bx - ax
        val dy = by - ay
        val dz = bz - az
        val un = sqrt(upX * upX + upY * upY + upZ * upZ)
        // A zero-length up vector drops world y only, treating y as up.
        if (un < 1e-9) return sqrt(dx * dx + dz * dz) // degenerate/no plane info -> fall back to world-y
        val ux = upX / un
        val uy = upY / un
        val uz = upZ / un
        // Example: up (0,1,0), displacement (3, 0.5, 4): vert = 0.5, leaving (3, 0, 4), so the
        // result is 5.
        val vert = dx * ux + dy * uy + dz * uz // signed component along the plane's UP axis only
        val hx = dx - vert * ux
        val hy = dy - vert * uy
        val hz = dz - vert * uz
        return sqrt(hx * hx + hy * hy + hz * hz)
    }

    /**
     * Convenience for ARCore poses; the up vector defaults to world-up.
     */
    fun horizontalDistance(a: FloatArray, b: FloatArray): Double {
        // Throws IllegalArgumentException when either array holds fewer than three components.
        require(a.size >= 3 && b.size >= 3)
        return horizontalDistance(a[0].toDouble(), a[1].toDouble(), a[2].toDouble(), b[0].toDouble(), b[1].toDouble(), b[2].toDouble())
    }

    /**
     * Signed vertical distance between the two endpoints, for reporting only.
     */
    fun verticalOffset(ay: Double, by: Double): Double = by - ay

    // A hit at or above 0.3 m below the phone counts as ceiling; one more than
    // 3.0 m below the phone is rejected as too low.
    const val CEILING_MARGIN_M = 0.3
    const val MAX_BELOW_CAMERA_M = 3.0

    enum class HitVerdict { OK, CEILING, TOO_LOW, NOT_HORIZONTAL_UP, NO_PLANE }

    /**
     * Hit geometry guard. `planeNormalY` is null when there is no detected plane
     * under that screen position at all.
     */
    fun checkHit(pointY: Double, cameraY: Double, planeNormalY: Double?): HitVerdict {
        if (planeNormalY == null) return HitVerdict.NO_PLANE
        // The normal is not normalised here; for a unit normal, y below 0.9 means tilted more than
        // about 26° from up.
        if (planeNormalY < 0.9) return HitVerdict.NOT_HORIZONTAL_UP
        // Example: camera at y 1.5 gives CEILING for y ≥ 1.2 and TOO_LOW below -1.5. The order
        // matters: a missing or tilted plane is reported before height.
        if (pointY >= cameraY - CEILING_MARGIN_M) return HitVerdict.CEILING
        if (pointY < cameraY - MAX_BELOW_CAMERA_M) return HitVerdict.TOO_LOW
        return HitVerdict.OK
    }

    fun hitMessage(v: HitVerdict): String? = when (v) {
        HitVerdict.OK -> null
        HitVerdict.CEILING -> "That looks like the ceiling/roof — aim down at the floor surface."
        HitVerdict.TOO_LOW -> "That point is far below the phone — aim at the surface you're standing on."
        HitVerdict.NOT_HORIZONTAL_UP -> "Not a flat, upward-facing surface — aim at the floor/track."
        HitVerdict.NO_PLANE -> "No flat surface found there — keep scanning, then aim at the floor/track."
    }
}
