package com.pelbevio.beep.sprint

import kotlin.math.abs
import kotlin.math.max

/**
 * Coarse whole-frame motion features.
 * `prev`/`cur` are blurred luma buffers (IntArray, length w*h). Pure / Android-free.
 */
object MotionFeatures {
    const val THR = 14 // 8-bit luma delta that counts as motion
    const val GRID = 8 // 8×8 spread grid
    const val MIN_PX = 3 // minimum moving pixels to trust a detection
    const val CELL_FRAC = 0.10 // a cell counts if >10% of its pixels moved

    /** 3×3 box blur; edge pixels average only the neighbours inside the frame. */
    fun blur3(g: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0; var c = 0
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx; val yy = y + dy
                if (xx in 0 until w && yy in 0 until h) { s += g[yy * w + xx]; c++ }
            }
            // c is 4 at corners, 6 on edges and 9 inside. Integer division truncates.
            out[y * w + x] = s / c
        }
        return out
    }

    /** Per-frame motion energy, centroid (normalized x/y), and 8×8 cell spread. No prev → zero frame. */
    fun sample(tMs: Double, prev: IntArray?, cur: IntArray, w: Int, h: Int): MotionSample {
        if (prev == null) return MotionSample(tMs, 0.0, Double.NaN, Double.NaN, 0.0)
        var n = 0; var sx = 0.0; var sy = 0.0
        // These are integer cell sizes. With w=100, cellW=12, so x 96..99 gives cx=8 and those
        // pixels are left out of the grid, hence the check below.
        val cellW = w / GRID; val cellH = h / GRID
        val cells = IntArray(GRID * GRID)
        for (y in 0 until h) for (x in 0 until w) {
            if (abs(cur[y * w + x] - prev[y * w + x]) > THR) {
                n++; sx += x; sy += y
                val cx = x / cellW; val cy = y / cellH
                if (cx < GRID && cy < GRID) cells[cy * GRID + cx]++
            }
        }
        val energy = n.toDouble() / (w * h)
        // Example: a 12×12 cell needs more than 14.4 moving pixels, so 15.
        val spreadCount = cells.count { it > cellW * CELL_FRAC * cellH }
        val spread = spreadCount.toDouble() / (GRID * GRID)
        // Energy and spread are always reported. The centroid is NaN unless at least MIN_PX pixels
        // moved.
        return if (n >= MIN_PX) MotionSample(tMs, energy, sx / n / w, sy / n / h, spread)
        else MotionSample(tMs, energy, Double.NaN, Double.NaN, spread)
    }

    /**
     * Foot position from the lowest moving pixels: x is the motion centroid of the lowest three
     * moving rows, y the lowest moving row, both divided by the width. Returns null if too little motion.
     */
    fun foot(tMs: Double, prev: IntArray?, cur: IntArray, w: Int, h: Int): FootSample? {
        if (prev == null) return null
        var n = 0; var maxY = -1
        for (y in 0 until h) for (x in 0 until w) {
            if (abs(cur[y * w + x] - prev[y * w + x]) > THR) { n++; if (y > maxY) maxY = y }
        }
        if (n < MIN_PX) return null
        // centroid x of the moving pixels in the lowest three rows
        var sx = 0.0; var c = 0
        // max(0, …) keeps the three-row band inside the frame when maxY < 2.
        for (y in max(0, maxY - 2)..maxY) for (x in 0 until w) {
            if (abs(cur[y * w + x] - prev[y * w + x]) > THR) { sx += x; c++ }
        }
        // c is at least 1 because row maxY holds a moving pixel. The +0.5 moves to the pixel
        // centre.
        return FootSample(tMs, (sx / c + 0.5) / w, (maxY + 0.5) / w)
    }
}
