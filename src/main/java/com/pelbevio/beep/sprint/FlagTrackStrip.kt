/*
 * Draws a horizontal track on a Canvas with a start marker, then, for each flag, a pole, a
 * triangular pennant and a centred label, placed by the flag's distance as a share of the track
 * length. Each flag's colour comes from FlagPoles.colour applied to FlagPoles.glow for the current
 * time. Lit flags get a wider pole, an outline and a yellow halo, and one shared pulse animation
 * flickers the brightest halos.
 */
package com.pelbevio.beep.sprint

import android.graphics.Paint
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

/**
 * Draws the flags along the track with labels; strongly lit flags get a pulsing glow.
 */
@Composable
fun FlagTrackStrip(flags: List<FlagState>, totalM: Double, nowMs: Long, modifier: Modifier = Modifier) {
    // Swings between 0.6 and 1 over 500 ms each way, then reverses, and is used only for lit flags
    // whose glow is above 0.85.
    val pulse by rememberInfiniteTransition(label = "flagpulse").animateFloat(
        initialValue = 0.6f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse),
        label = "p"
    )

    Canvas(modifier = modifier.fillMaxWidth().height(86.dp)) {
        // The pad insets both ends, so flag x positions stay within pad to pad + w.
        val pad = 28.dp.toPx(); val w = size.width - 2 * pad; val h = size.height
        val groundY = h - 26.dp.toPx()
        // ground strip
        drawLine(
            color = Color(0xFF8A7A3A), start = Offset(pad, groundY), end = Offset(pad + w, groundY),
            strokeWidth = 4.dp.toPx()
        )
        // Marks the start of the track, at zero metres.
        drawCircle(Color(0xFF26C6A6), 6.dp.toPx(), Offset(pad, groundY))

        // One Paint is reused for every label, and only its colour changes per flag.
        val paint = Paint().apply { textSize = 12.dp.toPx(); textAlign = Paint.Align.CENTER; isAntiAlias = true }

        for (f in flags) {
            // For example, with markM 50, totalM 100 and w 300, x is pad + 150; marks past either
            // end are clamped to that end.
            val x = pad + (f.markM / totalM).toFloat().coerceIn(0f, 1f) * w
            val g = FlagPoles.glow(f, nowMs)
            val rgba = FlagPoles.colour(g)
            val c = Color(rgba[0], rgba[1], rgba[2], rgba[3])
            val poleTop = groundY - 46.dp.toPx()

            // soft glow when lit
            if (f.lit) {
                // For example, with g 0.9 and pulse 0.6, a is 0.162, while with g 0.5, a stays at
                // 0.15.
                val a = 0.3f * g * (if (g > 0.85f) pulse else 1f)
                // The radius grows by 14 dp per unit of glow, so g 0.5 gives 23 dp, centred over
                // the pennant.
                drawCircle(Color(1f, 0.9f, 0.3f, a), radius = 16.dp.toPx() + 14.dp.toPx() * g, center = Offset(x + 6.dp.toPx(), poleTop + 8.dp.toPx()))
            }
            // pole
            drawLine(c, Offset(x, groundY), Offset(x, poleTop), strokeWidth = if (f.lit) 4.dp.toPx() else 2.5.dp.toPx())
            // pennant
            val flag = Path().apply {
                // A right-pointing triangle 18 dp wide and 16 dp tall, with its tip at mid-height.
                moveTo(x, poleTop); lineTo(x + 18.dp.toPx(), poleTop + 8.dp.toPx()); lineTo(x, poleTop + 16.dp.toPx()); close()
            }
            drawPath(flag, c)
            if (f.lit) drawPath(flag, Color.White.copy(alpha = 0.5f), style = Stroke(width = 1.dp.toPx()))

            // label
            paint.color = if (f.lit) android.graphics.Color.rgb(255, 224, 102) else android.graphics.Color.rgb(181, 154, 58)
            // Because of Align.CENTER the text is centred on the pole, with its baseline 6 dp
            // above the bottom.
            drawContext.canvas.nativeCanvas.drawText(f.label, x, size.height - 6.dp.toPx(), paint)
        }
    }
}
