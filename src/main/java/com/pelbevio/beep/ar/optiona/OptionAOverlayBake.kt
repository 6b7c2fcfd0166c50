/*
 * Works out the line drawn through the near end of the A–B course, collects that line with the
 * thresholds and colours into a Recipe, and serializes it as a JSON sidecar; it also finds an
 * existing sidecar on disk for sharing. buildRecipe calls nearLineSegment with the thresholds'
 * half length and copies each threshold into the Recipe, and Recipe.toJson writes it out.
 * resolveBakeJson tries a preferred path and then a fallback path, and isShareable only reports
 * whether either one resolved. The object keeps no mutable state, only constants.
 */
package com.pelbevio.beep.ar.optiona

import java.io.File
import kotlin.math.hypot
import org.json.JSONObject

/**
 * Option A overlay bake.
 *
 * **Bakes** the EXACT Compose geometry (near line + thresholds + colours) into
 * a JSON sidecar for review.
 *
 * The ARCore recording MP4 is camera-only (no burned overlay).
 */
object OptionAOverlayBake {

    /**
     * Hex colour strings that become the Recipe defaults and are written into the JSON unchanged.
     */
    const val COLOR_GOLD = "#FFD700"
    const val COLOR_HIT = "#22C55E"
    const val COLOR_SHORT = "#DC2626"
    const val COLOR_UNSURE = "#F59E0B"
    const val COLOR_FAR = "#94A3B8"

    /**
     * The name is unique only per millisecond: epochMs 1000 gives overlay_bake_1000.json, and two
     * calls in the same millisecond give the same name.
     */
    fun suggestedSidecarFileName(epochMs: Long): String =
        "overlay_bake_${epochMs}.json"

    /** Line through the near end, perpendicular to the A–B course, [halfLengthPx] to each side. */
    fun nearLineSegment(
        screenA: ScreenPoint,
        screenB: ScreenPoint,
        nearEnd: OptionALineTouch.NearEnd = OptionALineTouch.NearEnd.A,
        halfLengthPx: Float = OptionALineTouch.LINE_HALF_LENGTH_PX
    ): Segment {
        // When B is the near end the points are swapped, so the direction below always runs from
        // near to far.
        val (near, far) = if (nearEnd == OptionALineTouch.NearEnd.A) screenA to screenB else screenB to screenA
        val dx = far.x - near.x
        val dy = far.y - near.y
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Points that coincide, or nearly do, have no usable direction, so a zero-length segment
        // at the near point is returned instead of dividing by a length close to zero.
        if (len < 1e-3f) {
            return Segment(near, near)
        }
        val ux = dx / len
        val uy = dy / len
        // Turning the unit vector (ux, uy) a quarter turn to (-uy, ux) gives the perpendicular;
        // for example, near (0,0), far (0,10) and half length 50 give u = (0,1), p = (-1,0) and a
        // segment from (50,0) to (-50,0).
        val px = -uy
        val py = ux
        return Segment(
            a = ScreenPoint(near.x - px * halfLengthPx, near.y - py * halfLengthPx),
            b = ScreenPoint(near.x + px * halfLengthPx, near.y + py * halfLengthPx)
        )
    }

    fun buildRecipe(
        bakedScreenA: ScreenPoint,
        bakedScreenB: ScreenPoint,
        viewportWidth: Float,
        viewportHeight: Float,
        nearEnd: OptionALineTouch.NearEnd = OptionALineTouch.NearEnd.A,
        videoPath: String? = null,
        overlayBurnedPath: String? = null,
        overlayBurnedIn: Boolean = false,
        note: String = DEFAULT_NOTE,
        thresholds: OptionALineTouch.Thresholds = OptionALineTouch.Thresholds.DEFAULT
    ): Recipe {
        // The half length comes from thresholds rather than the default constant, so the stored
        // segment always matches the lineHalfLengthPx recorded in the same recipe.
        val nearSeg = nearLineSegment(bakedScreenA, bakedScreenB, nearEnd, thresholds.lineHalfLengthPx)
        return Recipe(
            viewportWidth = viewportWidth,
            viewportHeight = viewportHeight,
            bakedScreenA = bakedScreenA,
            bakedScreenB = bakedScreenB,
            nearEnd = nearEnd,
            nearLineSegment = nearSeg,
            lineHalfLengthPx = thresholds.lineHalfLengthPx,
            hitRadiusPx = thresholds.hitRadiusPx,
            shortZoneDepthPx = thresholds.shortZoneDepthPx,
            shortZoneLateralPx = thresholds.shortZoneLateralPx,
            overlayBurnedIn = overlayBurnedIn,
            videoPath = videoPath,
            overlayBurnedPath = overlayBurnedPath,
            note = note
        )
    }

    /**
     * Fixed text that reads nothing from a Recipe; only fileName varies.
     */
    fun shareCaption(fileName: String): String =
        "Beep Option A App-Measured bake recipe sidecar ($fileName). Exact Compose geometry for court review / future burn-in — overlayBurnedIn false (NOT burned into park MP4). Line-touch assist only; no unsupervised auto-DQ."

    fun isShareable(preferredPath: String?, fallbackPath: String? = null): Boolean =
        resolveBakeJson(preferredPath, fallbackPath) != null

    /**
     * Blank or whitespace-only paths are skipped; the first path that exists, is a regular file
     * and is non-empty wins, so an empty file is rejected and null comes back when neither path
     * qualifies.
     */
    fun resolveBakeJson(preferredPath: String?, fallbackPath: String? = null): File? {
        for (raw in listOf(preferredPath, fallbackPath)) {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) continue
            val f = File(trimmed)
            if (f.exists() && f.isFile && f.length() > 0L) return f
        }
        return null
    }

    data class ScreenPoint(val x: Float, val y: Float)

    data class Segment(val a: ScreenPoint, val b: ScreenPoint)

    data class Recipe(
        val viewportWidth: Float,
        val viewportHeight: Float,
        val bakedScreenA: ScreenPoint,
        val bakedScreenB: ScreenPoint,
        val nearEnd: OptionALineTouch.NearEnd = OptionALineTouch.NearEnd.A,
        val nearLineSegment: Segment,
        val lineHalfLengthPx: Float = OptionALineTouch.LINE_HALF_LENGTH_PX,
        val hitRadiusPx: Float = OptionALineTouch.HIT_RADIUS_PX,
        val shortZoneDepthPx: Float = OptionALineTouch.SHORT_ZONE_DEPTH_PX,
        val shortZoneLateralPx: Float = OptionALineTouch.SHORT_ZONE_LATERAL_PX,
        val colorGold: String = COLOR_GOLD,
        val colorHit: String = COLOR_HIT,
        val colorShort: String = COLOR_SHORT,
        val colorUnsure: String = COLOR_UNSURE,
        val colorFar: String = COLOR_FAR,
        /** True only when the overlay was burned into a separate MP4. */
        val overlayBurnedIn: Boolean = false,
        val label: String = "App-Measured",
        val videoPath: String? = null,
        /** Path of the MediaCodec burned-in MP4, if one was produced. */
        val overlayBurnedPath: String? = null,
        val note: String = DEFAULT_NOTE
    ) {
        /**
         * Floats are widened to Double for JSONObject, points become nested objects with x and y,
         * null paths are written as JSONObject.NULL so those keys are always present, and
         * toString(2) indents the output by two spaces.
         */
        fun toJson(): String = JSONObject().apply {
            put("viewportWidth", viewportWidth.toDouble())
            put("viewportHeight", viewportHeight.toDouble())
            put("bakedScreenA", JSONObject().put("x", bakedScreenA.x.toDouble()).put("y", bakedScreenA.y.toDouble()))
            put("bakedScreenB", JSONObject().put("x", bakedScreenB.x.toDouble()).put("y", bakedScreenB.y.toDouble()))
            // The enum constant's name is stored, so renaming NearEnd values changes the JSON that
            // readers see.
            put("nearEnd", nearEnd.name)
            put("nearLineSegment", JSONObject().apply {
                put("a", JSONObject().put("x", nearLineSegment.a.x.toDouble()).put("y", nearLineSegment.a.y.toDouble()))
                put("b", JSONObject().put("x", nearLineSegment.b.x.toDouble()).put("y", nearLineSegment.b.y.toDouble()))
            })
            put("lineHalfLengthPx", lineHalfLengthPx.toDouble())
            put("hitRadiusPx", hitRadiusPx.toDouble())
            put("shortZoneDepthPx", shortZoneDepthPx.toDouble())
            put("shortZoneLateralPx", shortZoneLateralPx.toDouble())
            put("colorGold", colorGold)
            put("colorHit", colorHit)
            put("colorShort", colorShort)
            put("colorUnsure", colorUnsure)
            put("colorFar", colorFar)
            put("overlayBurnedIn", overlayBurnedIn)
            put("label", label)
            put("videoPath", videoPath ?: JSONObject.NULL)
            put("overlayBurnedPath", overlayBurnedPath ?: JSONObject.NULL)
            put("note", note)
        }.toString(2)
    }

    /**
     * Shared default for both buildRecipe and Recipe, so a recipe built either way carries the
     * same note unless the caller passes one.
     */
    const val DEFAULT_NOTE =
        "ARCore RecordingConfig MP4 is camera dataset only — Compose gold/line-touch overlay is NOT burned into the file. " +
            "This bake recipe (+ optional overlay still PNG) is a sidecar for court review. MediaCodec burn-in may also produce overlay_burned_*.mp4 — overlayBurnedIn true only then. " +
            "Always App-Measured; line-touch is reviewable assist only (no unsupervised auto-DQ; not ms-accurate at 30 fps)."
}
