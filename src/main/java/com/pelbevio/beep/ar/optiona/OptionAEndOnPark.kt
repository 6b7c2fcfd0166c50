/*
 * Classifies how a camera sees a two-point course, given the screen positions of ends A and B, to
 * decide whether the phone is parked end-on. assess treats the lower of the two points in frame as
 * the near end. It then checks, in order, for coincident points, a hidden near end, and finally
 * verticality, the near point's position band and the far point's height. The result is an
 * Assessment with a fixed hint string, which the remaining functions turn into a snapshot, prompt
 * text or button label; no state is shared between calls.
 */
package com.pelbevio.beep.ar.optiona

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Option A standing park — end-on at Line A, yellow course end-line in lower frame.
 * Assist only.
 */
object OptionAEndOnPark {

    /** Normalized thresholds for end-on vs side-on (viewport fractions). */
    const val NEAR_MIN_Y_FRAC = 0.28f
    /**
     * With NEAR_MIN_Y_FRAC this bounds the near point vertically; on a viewport 1000 high, near.y
     * must lie in 280..920.
     */
    const val NEAR_MAX_Y_FRAC = 0.92f
    const val NEAR_MIN_X_FRAC = 0.12f
    const val NEAR_MAX_X_FRAC = 0.88f
    /**
     * The far point must sit at least this fraction of viewport height above the near point, e.g.
     * 120 on a height of 1000.
     */
    const val FAR_ABOVE_NEAR_FRAC = 0.12f
    /**
     * Compared against courseVerticality, so the segment needs dy at least 55% of dx plus dy.
     */
    const val MIN_VERTICALITY = 0.55f

    enum class PoseKind { EndOnReady, SideOn, NearOutOfFrame, Degenerate }

    data class ScreenPoint(val x: Float, val y: Float, val visible: Boolean = true)

    data class Assessment(
        val kind: PoseKind,
        val nearEnd: OptionALineTouch.NearEnd,
        val nearVisible: Boolean,
        val farVisible: Boolean,
        val courseVerticality: Float,
        val hint: String,
    )

    /**
     * The larger y counts as lower in frame and therefore near; equal y values pick A.
     */
    fun preferNearEnd(
        screenA: ScreenPoint,
        screenB: ScreenPoint,
    ): OptionALineTouch.NearEnd =
        if (screenA.y >= screenB.y) OptionALineTouch.NearEnd.A else OptionALineTouch.NearEnd.B

    fun courseVerticality(
        near: ScreenPoint,
        far: ScreenPoint,
    ): Float {
        // Uses the Manhattan span rather than length, so the result runs from 0 (flat) to 1
        // (straight up the frame); dx 30 and dy 90 give 0.75.
        val dx = abs(far.x - near.x)
        val dy = abs(far.y - near.y)
        val span = dx + dy
        // Spans under 0.001 return 0 instead of dividing by almost nothing.
        return if (span < 0.001f) 0f else dy / span
    }

    fun assess(
        screenA: ScreenPoint,
        screenB: ScreenPoint,
        viewportWidth: Float,
        viewportHeight: Float,
    ): Assessment {
        require(viewportWidth > 0f && viewportHeight > 0f) { "viewport must be positive" }
        val nearEnd = preferNearEnd(screenA, screenB)
        val near = if (nearEnd == OptionALineTouch.NearEnd.A) screenA else screenB
        val far = if (nearEnd == OptionALineTouch.NearEnd.A) screenB else screenA

        val nearVisible = near.visible
        val farVisible = far.visible
        val vert = courseVerticality(near, far)
        val lineLength = hypot(far.x - near.x, far.y - near.y)
        // Runs before the visibility test, so points that project together report Degenerate even
        // when the near end is hidden.
        if (lineLength < 0.01f) {
            return Assessment(
                kind = PoseKind.Degenerate,
                nearEnd = nearEnd,
                nearVisible = nearVisible,
                farVisible = farVisible,
                courseVerticality = vert,
                hint = HINT_DEGENERATE,
            )
        }
        if (!nearVisible) {
            return Assessment(
                kind = PoseKind.NearOutOfFrame,
                nearEnd = nearEnd,
                nearVisible = false,
                farVisible = farVisible,
                courseVerticality = vert,
                hint = HINT_NEAR_OUT,
            )
        }
        val minY = viewportHeight * NEAR_MIN_Y_FRAC
        val maxY = viewportHeight * NEAR_MAX_Y_FRAC
        val minX = viewportWidth * NEAR_MIN_X_FRAC
        val maxX = viewportWidth * NEAR_MAX_X_FRAC
        val nearInBand = near.y in minY..maxY && near.x in minX..maxX
        // A hidden far end counts as ahead; a visible one with near.y 800 on a height of 1000
        // needs far.y at most 680.
        val farAhead = !farVisible || far.y <= near.y - viewportHeight * FAR_ABOVE_NEAR_FRAC
        // All three tests must pass; a visible near end failing any of them is reported as SideOn.
        val endOn = vert >= MIN_VERTICALITY && nearInBand && farAhead
        return if (endOn) {
            Assessment(
                kind = PoseKind.EndOnReady,
                nearEnd = nearEnd,
                nearVisible = true,
                farVisible = farVisible,
                courseVerticality = vert,
                hint = HINT_END_ON_READY,
            )
        } else {
            Assessment(
                kind = PoseKind.SideOn,
                nearEnd = nearEnd,
                nearVisible = true,
                farVisible = farVisible,
                courseVerticality = vert,
                hint = HINT_SIDE_ON,
            )
        }
    }

    /**
     * Stores enum names as strings and turns a blank hint into null.
     */
    fun toSnapshot(assessment: Assessment): EndOnParkSnapshot =
        EndOnParkSnapshot(
            poseKind = assessment.kind.name,
            nearEnd = assessment.nearEnd.name,
            nearVisible = assessment.nearVisible,
            farVisible = assessment.farVisible,
            courseVerticality = assessment.courseVerticality,
            hint = assessment.hint.takeIf { it.isNotBlank() },
        )

    fun repositionPrompt(assessment: Assessment?): String {
        val base =
            buildString {
                append("Park end-on at Line A — yellow end-line in the lower frame.")
                append("\nPlace a water bottle (or cone) at A and at B for the runner.")
                append("\nFar end stays higher / out of frame for near-line verify.")
            }
        val live = assessment?.hint
        // The live hint is added on its own line only when an assessment exists and its hint is
        // not blank.
        return if (live.isNullOrBlank()) base else "$base\n$live"
    }

    fun lockButtonLabel(assessment: Assessment?): String =
        when (assessment?.kind) {
            PoseKind.EndOnReady -> "End-on ready — lock yellow line"
            else -> "Phone placed — lock yellow line"
        }

    fun yellowLineVerifyBadge(): String = "YELLOW LINE · verify foot on near end (assist only)"

    const val HINT_END_ON_READY = "End-on ready — near yellow line in frame · App-Measured assist only"
    const val HINT_SIDE_ON = "Side-on — step behind Line A so the course is end-on (yellow line lower)"
    const val HINT_NEAR_OUT = "Near end out of frame — move so Line A / yellow line is visible"
    const val HINT_DEGENERATE = "A and B project together — remasure if anchors look wrong"
}
