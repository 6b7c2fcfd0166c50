package com.pelbevio.beep.sprint

import kotlin.math.max
import kotlin.math.min

/**
 * Pure proposal maths: smoothed course distance → isotonic (monotone) fit →
 * linear interpolation at each mark → crossing instants. Deterministic, testable.
 * Marks that are not reached are left out of the result rather than guessed.
 */
object CrossingProposer {

    /** Isotonic (non-decreasing) least-squares fit by pool-adjacent-violators. */
    fun pav(y: DoubleArray): DoubleArray {
        val v = ArrayList<Double>()
        val w = ArrayList<Int>()
        for (x in y) {
            v.add(x); w.add(1)
            // v holds block means and w holds block sizes. While the previous block exceeds the
            // newest, merge them into their weighted mean. Example: [1, 3, 2] becomes [1, 2.5,
            // 2.5].
            while (v.size > 1 && v[v.size - 2] > v[v.size - 1]) {
                val i = v.size - 1
                val tot = w[i - 1] + w[i]
                v[i - 1] = (v[i - 1] * w[i - 1] + v[i] * w[i]) / tot
                w[i - 1] = tot
                v.removeAt(i); w.removeAt(i)
            }
        }
        val out = DoubleArray(y.size)
        var i = 0
        // Expand each block back to one value per input sample.
        for (k in v.indices) repeat(w[k]) { out[i++] = v[k] }
        return out
    }

    /** Smoothed course distance per sample (median over a window of [k] samples). */
    fun distances(track: List<FootSample>, cal: CourseCalibration, k: Int = 5): DoubleArray {
        val d = DoubleArray(track.size) { cal.distanceAtNorm(track[it].xN, track[it].yN) }
        // The window is clipped at the ends, so edge samples use fewer values. k = 5 covers i-2 to
        // i+2.
        val h = k / 2
        return DoubleArray(d.size) { i ->
            StartSuggester.median(d.copyOfRange(max(0, i - h), min(d.size, i + h + 1)))
        }
    }

    /**
     * Crossing time (ms) for each mark where the fitted monotone distance crosses
     * it: linear-interpolate between the bracketing samples for sub-sample
     * precision. Marks never reached, or reached at the first sample, are omitted.
     */
    fun crossingTimesMs(
        track: List<FootSample>, cal: CourseCalibration, marks: List<Double>
    ): Map<Double, Double> {
        // Fewer than 3 samples, or a failed calibration, gives no crossings.
        if (!cal.ok || track.size < 3) return emptyMap()
        val env = pav(distances(track, cal)) // non-decreasing
        val out = linkedMapOf<Double, Double>()
        // Sorted marks keep the linked map in ascending mark order.
        for (m in marks.sorted()) {
            // first index whose fitted distance has reached the mark
            val i = env.indexOfFirst { it >= m }
            // -1 means never reached. 0 means the first sample already reached the mark, so there
            // is no earlier sample to bracket it.
            if (i <= 0) continue // before track start, or no sample at/beyond it
            val d0 = env[i - 1]; val d1 = env[i]
            val t0 = track[i - 1].tMs; val t1 = track[i].tMs
            // Example: d0 = 9.5 m at 1000 ms and d1 = 10.5 m at 1040 ms give mark 10 at 1020 ms.
            out[m] = if (d1 > d0) t0 + ((m - d0) / (d1 - d0)) * (t1 - t0) else t1
        }
        return out
    }

    /** Materialise proposed crossings (auto_detected_stub), confirmed=false. */
    fun propose(
        track: List<FootSample>, cal: CourseCalibration, marks: List<Double>
    ): List<SprintCrossing> {
        val times = crossingTimesMs(track, cal, marks)
        return times.map { (m, t) ->
            // Detector output is always auto_detected_stub, never confirmed.
            SprintCrossing(m, Math.round(t), CrossingSource.AUTO_DETECTED, false)
        }
    }

    /** World speed (m/s) at a mark's crossing — for the overlap indicative budget. */
    fun speedNear(track: List<FootSample>, cal: CourseCalibration, markM: Double): Double {
        if (track.size < 6) return Double.NaN
        val env = pav(distances(track, cal))
        val i = env.indexOfFirst { it >= markM }
        if (i < 0) return Double.NaN
        // The window is up to 9 samples centred on the crossing, clipped at the track ends.
        val lo = max(0, i - 4); val hi = min(env.size - 1, i + 4)
        val dt = (track[hi].tMs - track[lo].tMs) / 1000.0
        // A non-positive time span returns NaN, which indicativeMs turns into an infinite budget.
        return if (dt > 0) (env[hi] - env[lo]) / dt else Double.NaN
    }
}
