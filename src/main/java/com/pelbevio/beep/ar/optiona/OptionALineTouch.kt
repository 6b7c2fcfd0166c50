package com.pelbevio.beep.ar.optiona

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Line-touch assist on a virtual tape line — App-Measured assist ONLY.
 *
 * User places a virtual tape line (A/B) on the floor; the near end of this
 * line represents the Line. The foot tip is classified against that near end.
 *
 * Time claims in notes are advisory (not ms-accurate at 30 fps).
 *
 * Thresholds are named (see [Thresholds]) — placeholders, tunable on device.
 *
 * No auto-DQ; results always need human confirmation. Pure math on screen-space points.
 */
object OptionALineTouch {

    // --- Named thresholds (placeholders; tune on-device) --------------------------

    /**
     * Distance (px) from the near-end segment within which the foot is Hit.
     *
     * Placeholder — tune on-device.
     */
    const val HIT_RADIUS_PX = 28f

    /**
     * Depth along course AWAY from near end (px) defining the Short band zone.
     *
     * Placeholder — tune on-device.
     */
    const val SHORT_ZONE_DEPTH_PX = 120f

    /**
     * Lateral half-width (px) perpendicular to course for Short band.
     *
     * Placeholder — tune on-device.
     */
    const val SHORT_ZONE_LATERAL_PX = 100f

    /**
     * Half-length (px) of the segment drawn through the near end, perpendicular to the course.
     *
     * Placeholder — tune on-device.
     */
    const val LINE_HALF_LENGTH_PX = 80f

    // --- Public data/enums --------------------------------------------------------

    /** Near-end status from line-touch zones. */
    enum class NearStatus {
        /** Foot tip within hit radius of the near-end segment. */
        Hit,

        /** Foot tip beyond the hit radius along the course but within the short zone. */
        Short,

        /** Foot present but ambiguous, or the line is degenerate. */
        Unsure,

        /** No foot tip this frame. */
        NoFoot,
    }

    /**
     * Foot-visibility status for the far line.
     *
     * The far end of the line is reported as not in frame.
     */
    enum class FarStatus {
        /** Far end not in camera frame. */
        NotInFrame,
    }

    /** Honesty labeling for demo surfaces — do not imply final policy truth. */
    const val NOTE_HIT =
        "App-Measured assist: near Hit \u2014 human confirm; no auto-DQ; not ms-accurate at 30 fps"

    /** See [NOTE_HIT]. */
    const val NOTE_SHORT =
        "App-Measured assist: near Short \u2014 human confirm; no auto-DQ; not ms-accurate at 30 fps"

    /** See [NOTE_HIT]. */
    const val NOTE_UNSURE =
        "App-Measured assist: near Unsure \u2014 human confirm; no auto-DQ"

    /** See [NOTE_HIT]. */
    const val NOTE_NO_FOOT =
        "App-Measured assist: no foot tip this frame \u2014 FAR not in frame"

    /** Degenerate line: A == B. */
    const val NOTE_DEGENERATE =
        "App-Measured assist: near/far points coincide \u2014 Unsure; human confirm"

    /** User-selectable threshold presets (named placeholders; tune on device). */
    enum class ThresholdPreset(val label: String, val thresholds: Thresholds) {
        /** Tighter bands. */
        Tight(
            label = "Tight",
            thresholds = Thresholds.TIGHT,
        ),

        /** Default bands (matches [OptionALineTouch.HIT_RADIUS_PX] etc.). */
        Default(
            label = "Default",
            thresholds = Thresholds.DEFAULT,
        ),

        /** Forgiving bands (wider hit radius). */
        Loose(
            label = "Loose",
            thresholds = Thresholds.LOOSE,
        ),
    }

    /**
     * Lenient label lookup for [ThresholdPreset]; empty/unknown → [ThresholdPreset.Default].
     * Matches the trimmed input against [ThresholdPreset.label], ignoring case.
     */
    fun thresholdPresetFromLabel(raw: String?): ThresholdPreset {
        // A null label becomes empty here, so null, empty and blank input all take the Default
        // branch.
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return ThresholdPreset.Default
        // Unknown labels fall back to Default instead of throwing, so a stale or mistyped stored
        // label still yields a usable preset.
        return ThresholdPreset.entries.firstOrNull { it.label.equals(t, ignoreCase = true) }
            ?: ThresholdPreset.Default
    }

    /**
     * Named tunables. Defaults equal the constants above; [TIGHT]/[LOOSE] are presets.
     */
    data class Thresholds(
        val lineHalfLengthPx: Float = LINE_HALF_LENGTH_PX,
        val hitRadiusPx: Float = HIT_RADIUS_PX,
        val shortZoneDepthPx: Float = SHORT_ZONE_DEPTH_PX,
        val shortZoneLateralPx: Float = SHORT_ZONE_LATERAL_PX,
    ) {
        /**
         * Presets override only the fields they name; TIGHT and LOOSE keep the 80 px line
         * half-length, and LOOSE keeps the default short-zone sizes.
         */
        companion object {
            val DEFAULT = Thresholds()
            val TIGHT = Thresholds(
                hitRadiusPx = 18f,
                shortZoneDepthPx = 100f,
                shortZoneLateralPx = 90f,
            )
            val LOOSE = Thresholds(hitRadiusPx = 40f)
        }
    }

    /** Full evaluation result: near status plus far-line visibility notes. */
    data class Result(
        val nearStatus: NearStatus,
        val farStatus: FarStatus,
        /** App-Measured assist label only — not final product truth. */
        val note: String,
    )

    /** Simple 2D point in viewport coordinates. */
    data class ScreenPoint(val x: Float, val y: Float)

    /**
     * Classifies the observed [footTipScreen] against the near end of the line
     * from [nearScreen] towards [farScreen].
     *
     * @param nearEnd Which tapped end is the near end; must be [NearEnd.A] or [NearEnd.B].
     * @param thresholds Placeholder bands (tune on device).
     */
    fun evaluate(
        nearScreen: ScreenPoint,
        farScreen: ScreenPoint,
        viewportWidth: Float,
        viewportHeight: Float,
        footTipScreen: ScreenPoint?,
        nearEnd: NearEnd = NearEnd.A,
        thresholds: Thresholds = Thresholds.DEFAULT,
    ): Result {
        /**
         * Throws IllegalArgumentException for zero, negative or NaN sizes, since every comparison
         * with NaN is false.
         */
        require(viewportWidth > 0f && viewportHeight > 0f) { "viewport must be positive" }
        check(nearEnd == NearEnd.A || nearEnd == NearEnd.B)

        /**
         * A missing foot is reported before the degenerate-line test, so NoFoot wins even when
         * both ends coincide.
         */
        if (footTipScreen == null) {
            return Result(
                nearStatus = NearStatus.NoFoot,
                farStatus = FarStatus.NotInFrame,
                note = NOTE_NO_FOOT,
            )
        }

        val dx = farScreen.x - nearScreen.x
        val dy = farScreen.y - nearScreen.y
        val len = hypot(dx, dy)
        /**
         * Guards the divisions by len below; ends closer than 0.001 px give no usable course
         * direction.
         */
        if (len < 1e-3f) {
            return Result(
                nearStatus = NearStatus.Unsure,
                farStatus = FarStatus.NotInFrame,
                note = NOTE_DEGENERATE,
            )
        }

        val ux = dx / len
        val uy = dy / len
        /**
         * The normal is the unit course direction rotated 90°, so it is also unit length and
         * halfLen scales it directly in pixels.
         */
        val nx = -uy
        val ny = ux

        val halfLen = thresholds.lineHalfLengthPx
        val hitRadius = thresholds.hitRadiusPx
        val shortDepth = thresholds.shortZoneDepthPx
        val shortLateral = thresholds.shortZoneLateralPx

        // Segment through the near end, perpendicular to the course direction.
        val aNearHalf = ScreenPoint(nearScreen.x - nx * halfLen, nearScreen.y - ny * halfLen)
        val bNearHalf = ScreenPoint(nearScreen.x + nx * halfLen, nearScreen.y + ny * halfLen)
        val distToNearEnd = distancePointToSegment(footTipScreen, aNearHalf, bNearHalf)
        /**
         * Hit is tested before Short, so a tip inside both bands is reported as Hit. Distance is
         * measured to the segment, not the infinite line. At along = 0 with default thresholds,
         * tips up to 80 + 28 = 108 px off the course axis still count as Hit.
         */
        if (distToNearEnd <= hitRadius) {
            return Result(NearStatus.Hit, FarStatus.NotInFrame, NOTE_HIT)
        }

        val fx = footTipScreen.x - nearScreen.x
        val fy = footTipScreen.y - nearScreen.y
        /**
         * Projection onto the course direction; positive values point towards the far end and
         * negative values lie behind the near end.
         */
        val along = fx * ux + fy * uy
        /**
         * The 2D cross product gives the unsigned distance from the course axis.
         */
        val perp = abs(-fx * uy + fy * ux)

        /**
         * The Short band starts where the hit radius ends along the course. With defaults it spans
         * 28 < along ≤ 148 and perp ≤ 100. Example: near (0,0), far (100,0), tip (50,30) is 50 px
         * from the segment, giving along 50 and perp 30, so Short. Tips behind the near end or
         * outside the band fall through to Unsure.
         */
        if (along > hitRadius && along <= hitRadius + shortDepth && perp <= shortLateral) {
            return Result(NearStatus.Short, FarStatus.NotInFrame, NOTE_SHORT)
        }

        return Result(NearStatus.Unsure, FarStatus.NotInFrame, NOTE_UNSURE)
    }

    /**
     * Evaluates from the tapped points A and B: [nearEnd] picks which one is the near
     * end, the other is used as the far end.
     */
    fun evaluateFromAB(
        screenA: ScreenPoint,
        screenB: ScreenPoint,
        viewportWidth: Float,
        viewportHeight: Float,
        footTipScreen: ScreenPoint?,
        nearEnd: NearEnd = NearEnd.A,
        thresholds: Thresholds = Thresholds.DEFAULT,
    ): Result {
        // The A/B swap happens only here; evaluate receives nearEnd just for its check.
        val (near, far) = if (nearEnd == NearEnd.A) screenA to screenB else screenB to screenA
        return evaluate(near, far, viewportWidth, viewportHeight, footTipScreen, nearEnd, thresholds)
    }

    /** Which tapped end is the near (line) end on the floor. */
    enum class NearEnd { A, B }

    /**
     * Minimum distance from [p] to segment [a]–[b] in screen-space pixels.
     */
    fun distancePointToSegment(
        p: ScreenPoint,
        a: ScreenPoint,
        b: ScreenPoint,
    ): Float {
        val abx = b.x - a.x
        val aby = b.y - a.y
        val apx = p.x - a.x
        val apy = p.y - a.y
        val len2 = abx * abx + aby * aby
        // Zero-length segment: returns the distance to a and avoids dividing by len2. In evaluate,
        // this case arises when lineHalfLengthPx is 0.
        if (len2 < 1e-6f) return hypot(p.x - a.x, p.y - a.y)

        // Clamping t to [0, 1] keeps the closest point on the segment. Beyond either end, the
        // distance is measured to that endpoint.
        val t = ((apx * abx + apy * aby) / len2).coerceIn(0f, 1f)
        val cx = a.x + t * abx
        val cy = a.y + t * aby
        return hypot(p.x - cx, p.y - cy)
    }
}
