package com.pelbevio.beep.sprint

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * The flag-pole AR content model.
 *
 * One flag pole stands at every marker on a confirmed course past the start: every recorded split
 * and the finish. Each is unlit (grey) at rest; crossing its mark lights it (warm and slightly
 * brighter), with a brief pulse keyed to the lit event, so a steady sprint sweeps down the course
 * lighting poles in sequence. Pure — the caller feeds it `progressM` and the `events` map, and gets
 * back one [FlagState] per pole to draw; it reads no clock itself.
 */
object FlagPoles {

    /** Pole height above the course centreline, metres. */
    const val POLE_HEIGHT_M: Float = 1.3f

    /** Metres the flag drops below the pole top (pennant length along the pole). */
    const val FLAG_DROP_M: Float = 0.3f

    /** Horizontal length of the flag, metres (perpendicular to the course direction). */
    const val FLAG_LEN_M: Float = 0.45f

    /** Render opacity of a lit pole, so a lit pole reads bright and warm rather than ghosted. */
    const val LIT_GLOW: Float = 0.85f

    /** Opacity of an unlit (grey) pole — dim, present, clearly not-yet-run. */
    const val UNLIT_GLOW: Float = 0.30f

    /** How long the warm "just lit" pulse lasts after the lit event, milliseconds. */
    const val PULSE_MS: Long = 1_200L

    /** Period of one warm-pulse oscillation, milliseconds. */
    private const val PULSE_PERIOD_MS: Double = 400.0

    /**
     * The marks a course gets a pole at: the start box (0 m) is implicit (not a pole), each split
     * mark, and the finish (`totalM`). Marks outside (0, totalM] are dropped, and marks closer than
     * 1e-6 m to a kept one are not doubled — so a finish that coincides with a split appears once.
     *
     * @param totalM the confirmed course's total distance, metres.
     * @param marks the distances of the recorded split marks (metres from the gate).
     */
    fun flagMarks(totalM: Double, marks: List<Double>): List<Double> {
        val eps = 1e-9
        // Appending totalM guarantees a finish pole whenever totalM is positive. Marks at or below
        // zero (the start box) and past the finish are dropped, and sorting puts near-equal marks
        // side by side for the dedupe below.
        val all = (marks + totalM).filter { it > eps && it <= totalM + eps }.sorted()
        val deduped = ArrayList<Double>()
        for (m in all) {
            // Compares only against the last kept mark, so with marks [30, 60, 60.0000001] and
            // totalM 60 the result is [30, 60].
            if (deduped.isEmpty() || m - deduped.last() > 1e-6) deduped.add(m)
        }
        return deduped
    }

    /** Human label for a flag's mark (delegates to the split formatter so it reads the same — `30 m`). */
    fun label(markM: Double): String = "${SprintSplits.format(markM)} m"

    /**
     * The per-pole lit state at progress [progressM], with each lit pole's event time resolved from
     * [events] (the recorded event time, never render time).
     *
     * @param events `split_mark_m → event time (epoch ms)`.
     * @param nowMs used ONLY as a fallback `litAtMs` when a pole is crossed by progress but no event
     *   time is recorded for that mark.
     * @param toleranceM crossing tolerance, metres.
     */
    fun liveState(
        flagMarks: List<Double>,
        totalM: Double,
        progressM: Double?,
        events: Map<Double, Long> = emptyMap(),
        nowMs: Long = 0L,
        toleranceM: Double = 0.0,
    ): List<FlagState> = flagMarks.map { mark ->
        val eventMs = events.entries.firstOrNull { abs(it.key - mark) < 1e-6 }?.value
        // A null or NaN progress never counts as crossed, so only recorded events light poles.
        // With toleranceM 0.5, a progress of 29.6 already crosses the 30 m mark.
        val crossed = progressM != null && !progressM.isNaN() && progressM >= mark - toleranceM
        // A recorded event time always wins over nowMs, so a pole's pulse does not restart on
        // every frame.
        FlagState(
            markM = mark,
            label = label(mark),
            lit = eventMs != null || crossed,
            litAtMs = eventMs ?: if (crossed) nowMs else null,
            isFinish = abs(mark - totalM) < 1e-6,
        )
    }

    /**
     * The per-pole lit state at review scrub-time [playheadMs]. A pole is lit only if its mark
     * was crossed at or before the playhead — so scrubbing back darkens a later flag.
     *
     * @param splitClipMs `split_mark_m → clip offset ms`.
     */
    fun reviewState(
        flagMarks: List<Double>,
        totalM: Double,
        splitClipMs: Map<Double, Long>,
        playheadMs: Long,
    ): List<FlagState> = flagMarks.map { mark ->
        val eventMs = splitClipMs.entries.firstOrNull { abs(it.key - mark) < 1e-6 }?.value
        // Review ignores progress entirely, so a mark with no clip offset stays dark however far
        // the playhead runs.
        FlagState(
            markM = mark,
            label = label(mark),
            lit = eventMs != null && eventMs <= playheadMs,
            litAtMs = eventMs?.takeIf { it <= playheadMs },
            isFinish = abs(mark - totalM) < 1e-6,
        )
    }

    /**
     * The pulsing render opacity of a pole in [state] at [nowMs] — unlit is dim; lit is bright and
     * decays toward [LIT_GLOW] over the [PULSE_MS] warm pulse. Opacity only, no flashing (slow
     * cosine, no square wave / no rapid toggle).
     */
    fun glow(state: FlagState, nowMs: Long): Float {
        if (!state.lit) return UNLIT_GLOW
        // A lit pole with no time holds a steady glow with no pulse.
        val litAt = state.litAtMs ?: return LIT_GLOW
        val age = nowMs - litAt
        // A lit time later than nowMs gets the steady glow as well, as does a pulse that has
        // finished.
        if (age < 0L || age >= PULSE_MS) return LIT_GLOW
        // The pulse never dips below LIT_GLOW and runs three cycles in 1200 ms. At age 0 it is
        // 1.0, at 200 ms it is 0.85 (cos = -1), and at 400 ms it is 0.85 + 0.15 × 0.667 ≈ 0.95.
        val decay = 1.0 - age.toDouble() / PULSE_MS.toDouble()
        val pulse = 0.5 + 0.5 * cos(2.0 * Math.PI * age / PULSE_PERIOD_MS)
        return (LIT_GLOW + (1f - LIT_GLOW) * decay * pulse).toFloat()
    }

    /**
     * The `[r, g, b, a]` colour a pole is drawn with at [glow] (0..1): dim when unlit, warm amber
     * when lit, blending by [glow]. Alpha rides [glow] too, so the warm pulse fades the pole back.
     */
    fun colour(glow: Float): FloatArray {
        // Clamped so an out-of-range glow cannot push channels past the two endpoints. For
        // example, glow 0.85 gives ≈ (0.92, 0.78, 0.14, 0.95).
        val g = glow.coerceIn(0f, 1f)
        // dim (0.45,0.35,0.05) ↔ warm amber (1.0,0.85,0.15), alpha 0.65↔1.0.
        val r = 0.45f + 0.55f * g
        val gr = 0.35f + 0.5f * g
        val b = 0.05f + 0.1f * g
        val a = 0.65f + 0.35f * g
        return floatArrayOf(r, gr, b, a)
    }

    /**
     * The index of the NEXT pole the sprinter needs — the first unlit one in [states] (which is
     * ascending by mark, so "nearest unrun" is simply the first dark pole). Returns null when every
     * pole in the set is lit (the finish has been crossed).
     */
    fun nextTarget(states: List<FlagState>): Int? {
        val idx = states.indexOfFirst { !it.lit }
        // Returns null for an empty list too, not only when every pole is lit.
        return if (idx < 0) null else idx
    }

    /**
     * World position of a pole standing [markM] metres down a line from (ax, ay, az) along direction
     * (dirX, dirZ) (need not be unit-normalised). y stays at the course centreline height; the pole
     * stands vertically from there.
     */
    fun basePosition(ax: Float, ay: Float, az: Float, dirX: Double, dirZ: Double, markM: Double): FloatArray {
        val len = sqrt(dirX * dirX + dirZ * dirZ)
        // A zero direction leaves the pole at the anchor rather than dividing by zero into NaN.
        if (len < 1e-9) return floatArrayOf(ax, ay, az)
        val ux = dirX / len
        val uz = dirZ / len
        return floatArrayOf(
            (ax + ux * markM).toFloat(),
            ay,
            (az + uz * markM).toFloat(),
        )
    }

    /**
     * The unit course direction on the ground plane from (ax, az) to (bx, bz) — the same line metres
     * are measured along. Returns null for a degenerate (sub-5 cm) gate, so a pole is never placed
     * along noise.
     */
    fun courseDirection(ax: Float, az: Float, bx: Float, bz: Float): DoubleArray? {
        val dx = (bx - ax).toDouble()
        val dz = (bz - az).toDouble()
        val len = sqrt(dx * dx + dz * dz)
        // Gates shorter than 5 cm give a direction too noisy to place poles along.
        if (len < 0.05) return null
        return doubleArrayOf(dx / len, dz / len)
    }

    /**
     * Line-vertex array for the pole stick from base to top, [x0,y0,z0, x1,y1,z1].
     */
    fun poleVertices(base: FloatArray): FloatArray {
        val x = base[0]; val y = base[1]; val z = base[2]
        return floatArrayOf(x, y, z, x, y + POLE_HEIGHT_M, z)
    }

    /**
     * Line-vertex array for the flag — a triangle hanging from the pole top, dropping [FLAG_DROP_M]
     * along the pole and extending [FLAG_LEN_M] perpendicular to the course.
     */
    fun flagVertices(base: FloatArray, dirX: Double, dirZ: Double): FloatArray {
        // The floor avoids a divide by zero. A zero direction gives a flag with no horizontal
        // extent.
        val len = sqrt(dirX * dirX + dirZ * dirZ).coerceAtLeast(1e-9)
        // (-dirZ, dirX) is the direction rotated 90° in the ground plane.
        val px = (-dirZ / len * FLAG_LEN_M).toFloat() // horizontal perpendicular to the course
        val pz = (dirX / len * FLAG_LEN_M).toFloat()
        val topX = base[0]
        val topZ = base[2]
        val topY = base[1] + POLE_HEIGHT_M
        // The third vertex sits at half the drop, which makes the triangle a pennant.
        return floatArrayOf(
            topX, topY, topZ,
            topX, topY - FLAG_DROP_M, topZ,
            topX + px, topY - FLAG_DROP_M / 2f, topZ + pz,
        )
    }

    /** The top-of-pole draw position for the named-label text, just above the flag. */
    fun topPosition(base: FloatArray): FloatArray =
        floatArrayOf(base[0], base[1] + POLE_HEIGHT_M + 0.10f, base[2])
}
