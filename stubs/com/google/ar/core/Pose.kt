// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

/**
 * A rigid transform: [translation] in metres and [rotation] as a unit quaternion (x, y, z, w),
 * mapping the pose's local frame into world coordinates.
 */
class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]

    /** The local +Y axis in world coordinates (a plane's normal for a plane pose). */
    val yAxis: FloatArray
        get() {
            val m = FloatArray(16)
            toMatrix(m, 0)
            return floatArrayOf(m[4], m[5], m[6])
        }

    /** Column-major 4×4 model matrix into [dest] from [offset]. */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val (x, y, z, w) = q
        val m = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            t[0], t[1], t[2], 1f,
        )
        m.copyInto(dest, offset)
    }

    /** This pose applied after [rhs]: e.g. a translation composed with a pose moves it in world space. */
    fun compose(rhs: Pose): Pose {
        val m = FloatArray(16)
        toMatrix(m, 0)
        val moved = FloatArray(4)
        android.opengl.Matrix.multiplyMV(moved, 0, m, 0, floatArrayOf(rhs.t[0], rhs.t[1], rhs.t[2], 1f), 0)
        val (ax, ay, az, aw) = q
        val (bx, by, bz, bw) = rhs.q
        val rotation = floatArrayOf(
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw,
            aw * bw - ax * bx - ay * by - az * bz,
        )
        return Pose(moved.copyOf(3), rotation)
    }

    companion object {
        fun makeTranslation(tx: Float, ty: Float, tz: Float): Pose =
            Pose(floatArrayOf(tx, ty, tz), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
