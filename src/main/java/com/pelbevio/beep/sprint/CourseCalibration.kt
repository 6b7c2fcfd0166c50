package com.pelbevio.beep.sprint

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Projective map from image pixels to course distance.
 *
 * The taps are projected onto their principal image axis u, and distance is
 * mapped as d = (a*u + b) / (c*u + 1). With 3+ taps the full projective map is
 * fitted by least squares; with 2 taps c = 0 and the map is a straight-line
 * scale (perspective not corrected). Problems found while fitting are reported
 * in [warnings] and should be shown to the user.
 */
class CourseCalibration private constructor(
    val ok: Boolean,
    // d = (numScale*u + numOffset) / (denomScale*u + 1) — projective in u.
    // denomScale == 0 ⇒ affine (2-tap case). In normalised units [-1,1].
    private val numScale: Double,
    private val numOffset: Double,
    private val denomScale: Double,
    // u = ((x - cx)*dx + (y - cy)*dy) / uScale · centroid + unit axis + scale.
    private val cx: Double,
    private val cy: Double,
    private val dx: Double,
    private val dy: Double,
    private val uScale: Double,
    val imageWidthPx: Double,
    val rmsM: Double,
    val scaleRatio: Double,
    val warnings: List<String>
) {
    /** True only when the fit succeeded and raised no warnings. */
    val reliable: Boolean get() = ok && warnings.isEmpty()

    /** Course distance (m) for the foot at image point (xPx, yPx). */
    fun distanceAtPx(xPx: Double, yPx: Double): Double {
        // Centre on the tap centroid, project onto the unit course axis, and divide by uScale so u
        // uses the same normalised units the coefficients were fitted in.
        val u = ((xPx - cx) * dx + (yPx - cy) * dy) / uScale
        return (numScale * u + numOffset) / (denomScale * u + 1)
    }

    /** Course distance (m) at normalised image point [xN, yN]; both are scaled by the image width. */
    fun distanceAtNorm(xN: Double, yN: Double): Double {
        return distanceAtPx(xN * imageWidthPx, yN * imageWidthPx)
    }

    /**
     * Image pixels per metre of course at distance [distM] (projective gradient).
     * Infinite where the map has no finite gradient.
     */
    fun pxPerMetreAt(distM: Double): Double {
        // Inverting the map gives u = (d - b)/(a - c*d), so du/dd = (a - b*c)/(c*d - a)^2. The
        // denominator is zero where d = a/c, which is the distance the map approaches as u grows
        // without bound.
        val den = denomScale * distM - numScale
        if (abs(den) < 1e-12) return Double.POSITIVE_INFINITY
        val lin = abs((numScale - numOffset * denomScale) / (den * den))
        // The gradient is in normalised u, so multiply by uScale to get back to image pixels.
        return lin * uScale
    }

    /** Overlap budget in ms at a mark: (TAP_K × tap_px footprint) / ground speed. */
    fun indicativeMs(
        markM: Double,
        speedMs: Double,
        tapPx: Double = TAP_PX * imageWidthPx / 1280.0
    ): Double {
        val ppm = pxPerMetreAt(markM)
        // Written as !(speed > 0.1) so that a NaN speed also gives an infinite budget.
        if (!(speedMs > 0.1) || ppm.isInfinite()) return Double.POSITIVE_INFINITY
        // Example at 1280 wide: 3 × 4 px = 12 px. At 20 px/m that is 0.6 m, and at 8 m/s it is 75
        // ms.
        return (TAP_K * tapPx / ppm) / speedMs * 1000.0
    }

    companion object {
        /** Tap footprint in image px at 1280 wide. */
        const val TAP_PX = 4.0
        /** Multiplier on the tap footprint for the overlap budget. */
        const val TAP_K = 3.0
        /** The tapped distance span must cover at least this fraction of the course length. */
        const val MIN_SPAN_FRAC = 0.6
        /** Flag if residual RMS exceeds this (m). */
        const val MAX_RESID_M = 0.3
        /** Two taps closer than this (image px at 1280 wide) are flagged. */
        const val MIN_GAP_PX_1280 = 30.0
        const val MAX_SCALE_RATIO = 6.0
        const val MIN_PTS = 3

        /**
         * dx = 1 and uScale = 1 keep distanceAtPx free of division by zero. With all coefficients
         * zero it returns 0 m everywhere.
         */
        private fun failed(w: List<String>, imageWidthPx: Double) = CourseCalibration(
            false, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0,
            1.0, imageWidthPx, Double.NaN, Double.NaN, w
        )

        fun fit(
            points: List<CalibrationPoint>,
            imageWidthPx: Double,
            courseM: Double? = null
        ): CourseCalibration {
            if (points.size < 2) return failed(listOf("need at least 2 points (3+ recommended)"), imageWidthPx)
            // After sorting, tap order is distance order. The axis orientation and the ordering
            // check depend on this.
            val pts = points.sortedBy { it.distM }
            for (i in 1 until pts.size) {
                if (pts[i].distM - pts[i - 1].distM <= 1e-9) {
                    return failed(listOf("two points have the same distance"), imageWidthPx)
                }
            }
            val n = pts.size

            // --- course axis: PCA over all taps ---
            val mx = pts.sumOf { it.xPx } / n
            val my = pts.sumOf { it.yPx } / n
            var sxx = 0.0; var syy = 0.0; var sxy = 0.0
            for (p in pts) {
                val ux = p.xPx - mx; val uy = p.yPx - my
                sxx += ux * ux; syy += uy * uy; sxy += ux * uy
            }
            // This is the principal-axis angle of the 2x2 scatter matrix. For taps on the line x =
            // y, sxx = syy and sxy > 0, so theta = π/4.
            val theta = 0.5 * atan2(2 * sxy, sxx - syy)
            var dx = cos(theta); var dy = sin(theta)
            // orient the axis toward increasing distance along the tap order
            val march = (pts.last().xPx - pts.first().xPx) * dx + (pts.last().yPx - pts.first().yPx) * dy
            // The PCA axis has no sign of its own. Flip it so u increases from the
            // nearest-distance tap to the farthest.
            if (march < 0) { dx = -dx; dy = -dy }

            val uRaw = DoubleArray(n) { (pts[it].xPx - mx) * dx + (pts[it].yPx - my) * dy }

            val warnings = mutableListOf<String>()
            for (i in 1 until n) {
                // Consecutive distance-sorted taps must have strictly increasing u. The break
                // keeps this to a single warning.
                if (uRaw[i] - uRaw[i - 1] <= 0) {
                    warnings.add("points are not in order along the line (check taps)")
                    break
                }
            }
            var minGap = Double.MAX_VALUE
            for (i in 1 until n) minGap = min(minGap, abs(uRaw[i] - uRaw[i - 1]))
            // The threshold scales with image width, e.g. 45 px at 1920 wide.
            if (minGap < MIN_GAP_PX_1280 * imageWidthPx / 1280.0) {
                warnings.add("two taps are very close in the image (<${MIN_GAP_PX_1280.toInt()} px at 1280 wide)")
            }

            // normalise u by its largest magnitude (at least 1), so u lies in [-1,1]
            val uScale = max(1.0, uRaw.maxOf { abs(it) })
            val u = DoubleArray(n) { uRaw[it] / uScale }
            val dist = DoubleArray(n) { pts[it].distM }

            // --- fit d = (numScale*u + numOffset) / (denomScale*u + 1) ---
            val numScale: Double
            val numOffset: Double
            val denomScale: Double
            if (n < MIN_PTS) {
                // 2 taps: least-squares straight-line scale
                val normalRow0 = doubleArrayOf(u.sumOf { it * it }, u.sum())
                // These are the normal equations [Σu², Σu; Σu, n]·[a, b] = [Σu·d, Σd].
                val normalRow1 = doubleArrayOf(u.sum(), n.toDouble())
                val normalRhs = doubleArrayOf((0 until n).sumOf { u[it] * dist[it] }, dist.sum())
                val sol = solve(arrayOf(normalRow0, normalRow1), normalRhs) ?: return failed(listOf("taps are degenerate"), imageWidthPx)
                numScale = sol[0]; numOffset = sol[1]; denomScale = 0.0
                warnings.add("only $n points: straight-line scale, perspective not corrected (add a 3rd point)")
            } else {
                // 3+ taps: linearise d = (a*u+b)/(c*u+1) → equivalent to d = a*u + b - c*d*u,
                // solve least-squares 3x3 normal equations.
                val ata = Array(3) { DoubleArray(3) }
                val atb = DoubleArray(3)
                for (i in 0 until n) {
                    // Multiplying out d(c*u + 1) = a*u + b makes the problem linear in a, b, c,
                    // with row [u, 1, -u*d] and target d. This minimises that algebraic error. The
                    // rms below measures the real distance residual.
                    val row = doubleArrayOf(u[i], 1.0, -u[i] * dist[i])
                    for (p in 0..2) {
                        for (q in 0..2) ata[p][q] += row[p] * row[q]
                        atb[p] += row[p] * dist[i]
                    }
                }
                val sol = solve(ata, atb) ?: return failed(listOf("taps are degenerate (all on one spot?)"), imageWidthPx)
                numScale = sol[0]; numOffset = sol[1]; denomScale = sol[2]
            }

            // --- residuals ---
            var ss = 0.0
            for (i in 0 until n) {
                val pred = (numScale * u[i] + numOffset) / (denomScale * u[i] + 1)
                val r = pred - dist[i]; ss += r * r
            }
            val rms = sqrt(ss / n)

            // derivative of the projective map with respect to u
            fun slope(a: Double, b: Double, c: Double, u: Double): Double =
                (a - b * c) / ((1 + c * u) * (1 + c * u))

            val s0 = abs(slope(numScale, numOffset, denomScale, u.first()))
            val s1 = abs(slope(numScale, numOffset, denomScale, u.last()))
            // This is the ratio of the map's gradient at the two end taps. The 1e-12 floor guards
            // a zero slope. Example: slopes 2 and 10 give 5x, which is under MAX_SCALE_RATIO.
            val ratio = max(s0, s1) / max(min(s0, s1), 1e-12)

            // perspective-mapping stability: the projective map has a pole at u = -1/c.
            // If the pole falls INSIDE the tapped range, the mapping blows up between
            // taps → far distances are garbage. Caused by a too-low or too-oblique camera.
            if (denomScale != 0.0) {
                val pole = -1.0 / denomScale
                // The comparison is strict, so a pole exactly at an end tap is not flagged.
                if (pole > min(u.first(), u.last()) && pole < max(u.first(), u.last())) {
                    warnings.add("mapping is unstable inside the tapped range (camera too low / too oblique)")
                }
            }
            if (ratio > MAX_SCALE_RATIO) {
                warnings.add(
                    "perspective too extreme: metres-per-pixel changes ${"%.1f".format(ratio)}x along the course; far marks will be imprecise"
                )
            }
            if (rms > MAX_RESID_M) {
                warnings.add("taps do not fit one straight course line well (${"%.2f".format(rms)} m RMS) - re-tap")
            }
            // dist is sorted, so this is the nearest-to-farthest tap span.
            val span = dist.last() - dist.first()
            if (courseM != null && span < MIN_SPAN_FRAC * courseM) {
                warnings.add("taps cover only ${"%.0f".format(span)} m of the ${"%.0f".format(courseM)} m course; far marks are extrapolated")
            }
            return CourseCalibration(
                true, numScale, numOffset, denomScale, mx, my, dx, dy, uScale,
                imageWidthPx, rms, ratio, warnings
            )
        }

        /**
         * Gaussian elimination with partial pivoting on copies, so the inputs are left unchanged.
         * Returns null when the best pivot is below 1e-12.
         */
        internal fun solve(m: Array<DoubleArray>, r: DoubleArray): DoubleArray? {
            val n = r.size
            val a = Array(n) { m[it].copyOf() }
            val b = r.copyOf()
            for (col in 0 until n) {
                var piv = col
                for (row in col + 1 until n) if (abs(a[row][col]) > abs(a[piv][col])) piv = row
                if (abs(a[piv][col]) < 1e-12) return null
                // This swaps rows col and piv in place.
                a[col] = a[piv].also { a[piv] = a[col] }
                b[col] = b[piv].also { b[piv] = b[col] }
                for (row in col + 1 until n) {
                    val f = a[row][col] / a[col][col]
                    for (j in col until n) a[row][j] -= a[col][j] * f
                    b[row] -= b[col] * f
                }
            }
            val x = DoubleArray(n)
            for (i in n - 1 downTo 0) {
                var s = b[i]
                for (j in i + 1 until n) s -= a[i][j] * x[j]
                x[i] = s / a[i][i]
            }
            return x
        }
    }
}
