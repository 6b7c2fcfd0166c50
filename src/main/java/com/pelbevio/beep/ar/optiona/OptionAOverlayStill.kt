package com.pelbevio.beep.ar.optiona

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Court-review still of the Option A park overlay: gold course A↔B, near line, far line,
 * NEAR/FAR cone pins, label banner and "Near end: A|B".
 *
 * The PNG is a separate sidecar for review / share; it is not burned into the park MP4.
 * [drawOverlayOnto] can also be used to draw the same overlay onto other canvases.
 */
object OptionAOverlayStill {

    private const val TAG = "OptionAOverlayStill"

    const val DEFAULT_NOTE: String =
        "Court-review still PNG of Compose-equivalent park overlay (gold A/B, near/far lines, cone pins). " +
            "Sidecar only — NOT burned into the ARCore park MP4 unless a separate MediaCodec burn-in succeeds " +
            "(overlayBurnedIn true only then). Always App-Measured; line-touch assist only (no unsupervised " +
            "auto-DQ; not ms-accurate at 30 fps)."

    /** Screen-space coordinates, colors and labels for one overlay render. */
    data class DrawPlan(
        val widthPx: Int,
        val heightPx: Int,
        val courseAx: Float,
        val courseAy: Float,
        val courseBx: Float,
        val courseBy: Float,
        val nearLineAx: Float,
        val nearLineAy: Float,
        val nearLineBx: Float,
        val nearLineBy: Float,
        val farLineAx: Float,
        val farLineAy: Float,
        val farLineBx: Float,
        val farLineBy: Float,
        val nearPinX: Float,
        val nearPinY: Float,
        val farPinX: Float,
        val farPinY: Float,
        val nearEnd: OptionALineTouch.NearEnd,
        val colorGoldArgb: Int,
        val colorFarArgb: Int,
        val label: String,
        val note: String,
        val strokeScale: Float = 1f,
    )

    /**
     * Builds draw coordinates from a **baked** recipe. The canvas size is the recipe viewport
     * (at least 1×1 px). The course line runs between the baked A/B points, the near line is the
     * recipe's near segment, and the far line is drawn perpendicular to the course through the far
     * point with the recipe's half length. Pins sit on the near and far points.
     */
    fun buildDrawPlan(
        recipe: OptionAOverlayBake.Recipe,
        note: String = DEFAULT_NOTE,
    ): DrawPlan {
        /**
         * Bitmap.createBitmap rejects a zero size, so a viewport below one pixel (for example 0.3)
         * becomes 1.
         */
        val w = recipe.viewportWidth.coerceAtLeast(1f).roundToInt().coerceAtLeast(1)
        val h = recipe.viewportHeight.coerceAtLeast(1f).roundToInt().coerceAtLeast(1)

        val a = recipe.bakedScreenA
        val b = recipe.bakedScreenB

        /**
         * Any near end other than A makes B the near point and A the far point.
         */
        val nearIsA = recipe.nearEnd == OptionALineTouch.NearEnd.A
        val near = if (nearIsA) a else b
        val far = if (nearIsA) b else a

        val half = recipe.lineHalfLengthPx
        val dx = far.x - near.x
        val dy = far.y - near.y
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Unit perpendicular to the course; horizontal when A and B coincide.
        val (px, py) = if (len < 1e-3f) {
            1f to 0f
        } else {
            // For a course from near (0,0) to far (3,4), len is 5, the unit direction is (0.6,
            // 0.8) and the perpendicular is (-0.8, 0.6).
            val ux = dx / len
            val uy = dy / len
            (-uy) to ux
        }

        val nearSeg = recipe.nearLineSegment
        /**
         * The far line is centred on the far point and spans twice the half length. With far
         * (200,300), perpendicular (-0.8,0.6) and half 100, it runs from (280,240) to (120,360).
         */
        val farLineAx = far.x - px * half
        val farLineAy = far.y - py * half
        val farLineBx = far.x + px * half
        val farLineBy = far.y + py * half

        /**
         * Recipe colours that are missing or unparseable fall back to these fixed ARGB values.
         */
        val gold = parseColorArgb(recipe.colorGold, 0xFFFFD700.toInt())
        val farColor = parseColorArgb(recipe.colorFar, 0xFF94A3B8.toInt())

        return DrawPlan(
            widthPx = w,
            heightPx = h,
            courseAx = a.x,
            courseAy = a.y,
            courseBx = b.x,
            courseBy = b.y,
            nearLineAx = nearSeg.a.x,
            nearLineAy = nearSeg.a.y,
            nearLineBx = nearSeg.b.x,
            nearLineBy = nearSeg.b.y,
            farLineAx = farLineAx,
            farLineAy = farLineAy,
            farLineBx = farLineBx,
            farLineBy = farLineBy,
            nearPinX = near.x,
            nearPinY = near.y,
            farPinX = far.x,
            farPinY = far.y,
            nearEnd = recipe.nearEnd,
            colorGoldArgb = gold,
            colorFarArgb = farColor,
            label = recipe.label.ifBlank { "App-Measured" },
            note = note,
            strokeScale = 1f,
        )
    }

    /** Parses `#RRGGBB` (opaque) or `#AARRGGBB`; returns [fallbackArgb] for anything else. */
    fun parseColorArgb(hex: String?, fallbackArgb: Int): Int {
        var hx = hex?.trim().orEmpty()
        // Null, empty and whitespace-only input all return the fallback.
        if (hx.isEmpty()) return fallbackArgb
        if (hx.startsWith("#")) hx = hx.substring(1)
        return try {
            when (hx.length) {
                // A six-digit colour has no alpha, so full opacity is ORed in. A value that is not
                // hex throws and is caught below.
                6 -> (0xFF000000L or hx.toLong(16)).toInt()
                8 -> hx.toLong(16).toInt()
                else -> fallbackArgb
            }
        } catch (_: Exception) {
            fallbackArgb
        }
    }

    enum class BannerMode { STILL_NOT_BURNED, BURNED_REVIEW }

    fun shareCaption(fileName: String): String =
        "Beep Option A App-Measured overlay still ($fileName). " +
            "Sidecar PNG for court-day review — NOT burned into the park MP4 (overlayBurnedIn false). " +
            "Human-review assist only; no unsupervised auto-DQ."

    fun suggestedFileName(epochMs: Long): String =
        "overlay_still_$epochMs.png"

    /** Cone vertices `[tipX, tipY, leftX, leftY, rightX, rightY]` with the tip pointing up. */
    fun coneTriangle(cx: Float, cy: Float, heightPx: Float, baseHalfPx: Float): FloatArray {
        // Heights or half-widths below one pixel are raised to 1, so the cone never collapses to a
        // line or point.
        val h = heightPx.coerceAtLeast(1f)
        val bh = baseHalfPx.coerceAtLeast(1f)
        return floatArrayOf(
            // tip (up)
            cx, cy - h,
            cx - bh, cy,
            cx + bh, cy,
        )
    }

    /**
     * Render the overlay built from [recipe] to [outFile] as PNG. Returns false on failure
     * (never throws into caller paths).
     */
    fun writePng(
        recipe: OptionAOverlayBake.Recipe,
        outFile: File,
        note: String = DEFAULT_NOTE,
    ): Boolean {
        return try {
            val plan = buildDrawPlan(recipe, note)
            val bitmap = Bitmap.createBitmap(plan.widthPx, plan.heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawOverlayOnto(canvas, plan, drawDarkPlate = true, bannerMode = BannerMode.STILL_NOT_BURNED)
            outFile.parentFile?.mkdirs()
            FileOutputStream(outFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
            bitmap.recycle()
            // Success means a non-empty file exists after writing.
            outFile.exists() && outFile.length() > 0L
        } catch (e: Exception) {
            // Every failure, including one from building the plan, is logged and turned into
            // false, so callers never see an exception.
            Log.e(TAG, "writePng failed: ${outFile.absolutePath}", e)
            false
        }
    }

    /** Draw the overlay (lines + cones + banner) onto [canvas] from [plan]. */
    fun drawOverlayOnto(
        canvas: Canvas,
        plan: DrawPlan,
        drawDarkPlate: Boolean = true,
        bannerMode: BannerMode = BannerMode.STILL_NOT_BURNED,
    ) {
        if (drawDarkPlate) {
            // This is a dark plate at alpha 0xCC, about 80% opaque. It is painted first so
            // everything else draws over it.
            canvas.drawColor(0xCC0B1220.toInt())
        }
        // This range matches geometricStrokeScale, so any passed scale stays within it.
        val s = plan.strokeScale.coerceIn(0.5f, 6f)

        val coursePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = plan.colorGoldArgb
            // Alpha is set after colour, so it replaces the colour's own alpha. 0.55 × 255 rounds
            // to 140.
            alpha = (0.55f * 255f).roundToInt()
            strokeWidth = 3f * s
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        // The course is drawn first, thin and translucent, so the thicker near and far lines sit
        // on top of it.
        canvas.drawLine(plan.courseAx, plan.courseAy, plan.courseBx, plan.courseBy, coursePaint)

        val gold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = plan.colorGoldArgb
            strokeWidth = s * 10f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawLine(plan.nearLineAx, plan.nearLineAy, plan.nearLineBx, plan.nearLineBy, gold)

        val farPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = plan.colorFarArgb
            strokeWidth = 6f * s
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawLine(plan.farLineAx, plan.farLineAy, plan.farLineBx, plan.farLineBy, farPaint)

        // Pins are drawn after all lines so the cones are never covered by a line. The near pin is
        // drawn slightly larger than the far pin.
        drawConePin(canvas, plan.nearPinX, plan.nearPinY, plan.colorGoldArgb, 48f * s, 16f * s, 10f * s)
        drawConePin(canvas, plan.farPinX, plan.farPinY, plan.colorFarArgb, 40f * s, 13f * s, 8f * s)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Text size follows canvas height within 28 to 48 px. A height of 1920 gives 42.24,
            // and 1080 gives 23.76, which rises to 28.
            textSize = (plan.heightPx * 0.022f).coerceIn(28f, 48f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val banner = when (bannerMode) {
            BannerMode.STILL_NOT_BURNED ->
                "${plan.label} · park overlay still · NOT burned into MP4"
            BannerMode.BURNED_REVIEW ->
                "${plan.label} · burned review MP4 · line-touch assist only"
        }
        // drawText takes a baseline y, so the baseline sits one text height plus 16 px down.
        canvas.drawText(banner, 24f, textPaint.textSize + 16f, textPaint)
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFCBD5E1.toInt()
            textSize = (plan.heightPx * 0.016f).coerceIn(20f, 34f)
        }
        // The subtitle baseline goes below the banner: banner size plus subtitle size plus a 28 px
        // gap.
        canvas.drawText(
            "Near end: ${plan.nearEnd.name} · cones + A↔B · reviewable assist only · no auto-DQ",
            24f,
            textPaint.textSize + subPaint.textSize + 28f,
            subPaint,
        )
    }

    /** Filled cone triangle with a filled base dot, outlined in translucent white. */
    private fun drawConePin(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        colorArgb: Int,
        heightPx: Float,
        baseHalfPx: Float,
        baseRadiusPx: Float,
    ) {
        val tri = coneTriangle(cx, cy, heightPx, baseHalfPx)
        val path = Path().apply {
            moveTo(tri[0], tri[1])
            lineTo(tri[2], tri[3])
            lineTo(tri[4], tri[5])
            close()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorArgb
            style = Paint.Style.FILL
        }
        canvas.drawPath(path, fill)
        // The dot is centred on the triangle's base midpoint, which is the pin's ground point.
        canvas.drawCircle(cx, cy, baseRadiusPx, fill)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = 180
            style = Paint.Style.STROKE
            // The outline width scales with cone height: 48 px gives 2 px, and 40 px gives about
            // 1.67 px. It is never thinner than 1.5 px.
            strokeWidth = (heightPx / 48f * 2f).coerceAtLeast(1.5f)
        }
        canvas.drawPath(path, stroke)
    }

    /** Geometric mean of the two axis scales, clamped to the stroke-scale range used when drawing. */
    fun geometricStrokeScale(sx: Float, sy: Float): Float {
        // A zero or negative scale is raised to a tiny positive value so the square root is never
        // taken of a negative product.
        val ax = sx.coerceAtLeast(1e-6f)
        val ay = sy.coerceAtLeast(1e-6f)
        // For example, sx 2 and sy 0.5 give a scale of 1.
        return sqrt(ax * ay).coerceIn(0.5f, 6f)
    }
}
