package com.pelbevio.beep.sprint

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Decides whether a sprint clip starts from a **standing start** (footage calm before the
 * runner starts moving) or has **existing movement observed near the start** of the
 * footage. Movement near the clip start could come from a runner already moving, or from
 * camera/background drift. In that movement-near-start case, an observable activity
 * step-up may be offered as an alternative reference, but it is not assumed to be the
 * runner's actual standing start.
 *
 * The footage during which the camera moves is excluded from detection: its optical-flow
 * energy would otherwise look like starting movement. We first find the settle time
 * (first [CALM_S] stretch whose smoothed spread stays below [CALM_SPREAD]), then run the
 * onset analysis only over the steady footage. Timestamps stay absolute.
 *
 * Limits of the kinematic signal (smoothed flow energy plus horizontal position):
 *  - its threshold ([MIN_E] floor) is calibrated to the steady footage's calm quantile
 *    (bottom [LOW_FRAC]), so a background so busy it never goes calm can misread
 *    already-moving footage as a standing start;
 *  - only the horizontal position is read, so approach lines (perpendicular) are not
 *    recognised from footage alone;
 *  - the alternative references (activity step-up / first appearance / pass-by) are
 *    heuristic extremes of flow energy, not accurate takeoff/appearance times;
 *  - confidence is an uncalibrated heuristic and shrinks for camera motion, since that
 *    contaminates the flow energy for the whole clip.
 */
object StartSuggester {

    // --- definite-start detector ---
    const val CALM_S = 1.0        // steady-camera stretch required before looking for movement
    const val SUSTAIN_S = 0.5      // runner must stay above threshold this long
    const val GAP = 2              // allow this many sub-threshold gaps while walking out
    const val EDGE = 0.12          // horizontal position near a frame edge
    const val LOW_FRAC = 0.2       // bottom fraction of steady-footage energies used as the calm baseline
    const val MIN_E = 5e-5         // minimum threshold margin above a flat-zero calm pool
    const val STEP_RATIO = 3.0     // energy ratio considered a clear step-up in activity

    // --- confidence ---
    const val MAX_CONF = 0.9
    const val INIT_S = 0.5         // early window used for edge/initial-motion checks

    // --- camera shake ---
    // Decided per sample from the 5-sample smoothed flow spread: during a pan/zoom the
    // background flow spreads into a broad cloud. Camera motion a) is excluded from the
    // movement analysis and b) degrades confidence, since it contaminates the flow energy
    // for the whole clip even if it eventually settles.
    const val SHAKE_SPREAD = 0.30   // flow spread for a "moving camera" sample
    const val CALM_SPREAD = 0.15    // tighter threshold to accept footage as calm
    const val SHAKE_WARN_FRAC = 0.10

    fun suggest(samples: List<MotionSample>): StartSuggestion {
        val n = samples.size
        // Fewer than 8 samples cannot fill the 5-sample smoothing window or a meaningful noise
        // baseline.
        if (n < 8) return StartSuggestion.NONE.copy(notes = listOf("clip too short"))

        val t = DoubleArray(n) { samples[it].tMs }
        val e = DoubleArray(n) { samples[it].energy }
        val cx = DoubleArray(n) { samples[it].cx }
        val spread = DoubleArray(n) { samples[it].spread }

        val dts = DoubleArray(n - 1) { t[it + 1] - t[it] }
        val dt = median(dts)
        // The negated comparison also rejects a NaN median, which a plain dt <= 0 test would let
        // through.
        if (!(dt > 0)) return StartSuggestion.NONE.copy(notes = listOf("bad timestamps"))

        val notes = mutableListOf<String>()

        // --- detect camera motion across the clip (5-sample smoothed spread) ---
        val spreadSm = smooth5(spread)
        val mfrac = spreadSm.count { it >= SHAKE_SPREAD }.toDouble() / n
        // Find the first sustained calm stretch — we start looking for movement once
        // footage is steady, so the camera's handheld move is excluded from the onset
        // analysis. A whole CALM_S run of calm samples is required, so one stray calm
        // sample cannot mark an essentially shaky video as "settled".
        val calmWin = maxOf(2, ceil(CALM_S * 1000 / dt).toInt())
        var analysisStart = 0
        var camSettled = false
        // When n < calmWin this range is empty, so camSettled stays false and the whole clip is
        // analysed.
        for (i in 0..(n - calmWin)) {
            if ((i until i + calmWin).none { spreadSm[it] >= CALM_SPREAD }) {
                analysisStart = i
                camSettled = true
                break
            }
        }
        if (!camSettled) {
            notes += "camera never steady for " + String.format("%.1f", CALM_S) + " s"
            // Fall back to full-clip analysis.
            analysisStart = 0
        } else if (analysisStart > 0) {
            notes += "camera moved until " + String.format("%.1f", t[analysisStart] / 1000) + " s; looking after it settles"
        }
        val es = smooth5(e)
        // Too little steady footage left to analyse.
        val segLen = n - analysisStart
        if (segLen < 8) {
            return StartSuggestion.NONE.copy(
                notes = notes + "no steady footage",
                shakeFraction = mfrac,
            )
        }

        // --- robust noise floor & sustained threshold, both from steady footage ---
        val values = es.copyOfRange(analysisStart, n).sortedArray()
        val nLow = maxOf(4, (segLen * LOW_FRAC).toInt()).coerceAtMost(segLen)
        val low = values.copyOfRange(0, nLow)
        val lmed = median(low)
        // The 1.4826 factor scales the median absolute deviation to a standard-deviation estimate
        // for normally distributed noise.
        val mad = median(low.map { abs(it - lmed) }.toDoubleArray()) * 1.4826
        // A perfectly flat calm pool gives mad = 0, so MIN_E keeps the threshold strictly above
        // lmed.
        val thr = maxOf(6 * mad, MIN_E) + lmed

        // --- first sustained crossing of the threshold after the initial calm ---
        val sustainWin = maxOf(2, ceil(SUSTAIN_S * 1000 / dt).toInt())
        val initWin = maxOf(2, ceil(INIT_S * 1000 / dt).toInt())
        var onset = -1
        // 80% of the window must exceed thr; at dt = 40 ms, sustainWin = 13 and need = ceil(10.4)
        // = 11.
        val need = ceil(sustainWin * 0.8).toInt()
        // Searching for sustained motion skipping the camera-move window — a handheld
        // pan/zoom raises optical flow sharply and would otherwise trigger the onset.
        for (i in analysisStart..(n - sustainWin)) {
            val aboveCount = (i until i + sustainWin).count { es[it] > thr }
            // Requiring es[i] itself above thr makes the onset land on a crossing sample, not on a
            // quiet sample before one.
            if (aboveCount >= need && es[i] > thr) {
                onset = i
                break
            }
        }
        if (onset < 0) {
            return StartSuggestion.NONE.copy(
                notes = notes + "no sustained movement found",
                shakeFraction = mfrac,
            )
        }

        // Back onset up while energy stays above the floor, bridging up to GAP quiet samples.
        var j = onset
        var gaps = 0
        while (j > analysisStart) {
            // The backtrack floor, lmed + MIN_E / 2, sits below thr, so the onset moves to where
            // energy first leaves the calm level.
            if (es[j - 1] > lmed + MIN_E / 2) {
                j--
                gaps = 0
            } else if (gaps < GAP && j - 1 > analysisStart && es[j - 2] > lmed + MIN_E / 2) {
                j--
                gaps++
            } else {
                break
            }
        }
        onset = j

        // --- classify ---
        val calmS = (t[onset] - t[analysisStart]) / 1000.0
        val initMean = mean(es, analysisStart, minOf(n, analysisStart + initWin))
        // Both conditions are needed: high early energy alone could belong to a runner who starts
        // later inside the initial window.
        val movingAtStart = initMean > thr && onset <= analysisStart + 1

        // Where is the runner when movement starts? Near an edge means entering from off frame.
        var firstInX = Double.NaN
        // NaN cx means no position for that sample; the first known position within initWin is
        // used.
        for (q in onset until minOf(n, onset + initWin)) {
            if (!cx[q].isNaN()) {
                firstInX = cx[q]
                break
            }
        }
        // Positions below 0.12 or above 0.88 count as near an edge; with no position the clip is
        // never treated as entering.
        val nearEdge = !firstInX.isNaN() && (firstInX < EDGE || firstInX > 1 - EDGE)

        val kind =
            when {
                // ALREADY_MOVING takes precedence over the edge check.
                movingAtStart -> StartKind.ALREADY_MOVING
                nearEdge -> StartKind.ENTERS_FROM_OFF_FRAME
                else -> StartKind.STANDING_START
            }

        // --- movement-near-start path: alternatives informed by the activity pattern ---
        // A clear step-up after the camera settle is offered as an informational
        // reference; it may reflect camera or background motion rather than runner
        // movement.
        val alts = mutableListOf<StartReference>()
        var stepAt = -1
        if (movingAtStart) {
            // The bounds keep both sustainWin windows inside the analysed segment and the array.
            for (i in (analysisStart + sustainWin) until n - sustainWin) {
                val before = mean(es, i - sustainWin, i)
                val after = mean(es, i, i + sustainWin)
                // The MIN_E floor on before stops a near-zero baseline from making a tiny rise
                // count as a threefold step-up.
                if (after > thr && after >= maxOf(before, MIN_E) * STEP_RATIO) {
                    stepAt = i
                    break
                }
            }
            if (stepAt >= 0) alts += StartReference(ReferenceKind.ACTIVITY_STEP_UP, t[stepAt].roundToInt().toLong())
        }
        // Pass-by: peak smoothed energy within 12 s after onset.
        val endPk = minOf(n, onset + (12000 / dt).toInt())
        var peak = onset
        for (q in onset until endPk) if (es[q] > es[peak]) peak = q
        // A standing start already reports its onset as startMs, so it is not repeated as an
        // alternative.
        if (kind != StartKind.STANDING_START) alts += StartReference(ReferenceKind.FIRST_APPEARANCE, t[onset].roundToInt().toLong())
        alts += StartReference(ReferenceKind.PASS_BY, t[peak].roundToInt().toLong())

        // --- confidence ---
        val sep = ln(1 + es[peak] / thr) / ln(2.0)
        // For example, sep = 2, a full calm second and no shake give 0.24 + 0.25 + 0.25 = 0.74.
        var conf =
            min(
                MAX_CONF,
                0.12 * sep +
                    0.25 * min(1.0, calmS / CALM_S) +
                    0.25 * (1.0 - min(1.0, 3 * mfrac)),
            )
        if (kind == StartKind.STANDING_START) conf = min(MAX_CONF, conf + 0.15)
        if (kind == StartKind.ALREADY_MOVING) {
            conf *= 0.5
            notes +=
                "movement (runner already moving, or camera/background drift) from the start of the footage: " +
                "no standing start found" +
                (if (stepAt >= 0) "; a clear step-up in activity is offered as an alternative reference" else "")
        }
        if (kind == StartKind.ENTERS_FROM_OFF_FRAME) {
            conf *= 0.7
            notes += "runner enters from the edge of the frame"
        }
        // This penalty multiplies with the kind penalties, so already-moving footage with shake
        // ends at a quarter.
        if (mfrac > SHAKE_WARN_FRAC) {
            notes += "camera moves in ${(mfrac * 100).roundToInt()}% of frames (handheld?)"
            conf *= 0.5
        }

        return StartSuggestion(
            kind,
            t[onset].roundToInt().toLong(),
            conf,
            alts,
            notes,
            mfrac,
        )
    }

    /**
     * The window is centred and shrinks at the ends: index 0 averages only samples 0 to 2.
     */
    internal fun smooth5(a: DoubleArray): DoubleArray {
        val n = a.size
        return DoubleArray(n) {
            val lo = maxOf(0, it - 2)
            val hi = minOf(n, it + 3)
            var s = 0.0
            for (k in lo until hi) s += a[k]
            s / (hi - lo)
        }
    }

    /**
     * An empty input gives NaN; otherwise a sorted copy is used, so the caller's array is not
     * reordered.
     */
    internal fun median(a: DoubleArray): Double {
        if (a.isEmpty()) return Double.NaN
        val s = a.sorted().toDoubleArray()
        val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
    }

    /**
     * An empty range divides 0 by 0 and gives NaN.
     */
    private fun mean(a: DoubleArray, from: Int, to: Int): Double {
        var s = 0.0
        for (i in from until to) s += a[i]
        return s / (to - from)
    }
}
