package com.pelbevio.beep.sprint

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever

/**
 * Decodes a clip's frames at the ~33.3 ms step [FootageQuality.trackCoverage] assumes, turns each
 * into a small blurred luma grid and computes the [MotionFeatures] of each frame against the one
 * before it.
 */
object FrameMotionSampler {

    /** Frame step, microseconds (33.3 ms). */
    private const val STEP_US = 33_300L

    /** Luma grid width; its height keeps the frame's aspect ratio. */
    private const val GRID_W = 64

    /** The clip's per-frame motion samples and the foot samples of the frames with enough motion. */
    class Samples(val motion: List<MotionSample>, val feet: List<FootSample>)

    /**
     * Reports progress 0..1 through [onProgress] after each frame and stops before the next frame
     * once [isCancelled] is true. A frame that cannot be decoded is skipped; a clip that cannot be
     * read gives what was sampled before it failed.
     */
    fun sample(path: String, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): Samples {
        val motion = mutableListOf<MotionSample>()
        val feet = mutableListOf<FootSample>()
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(path)
            val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // Frames at 0, 33.3, 66.6 … ms up to the duration.
            val frames = (durMs * 1000 / STEP_US).toInt() + 1
            var prev: IntArray? = null
            for (i in 0 until frames) {
                if (isCancelled()) break
                val tUs = i * STEP_US
                val frame = r.getFrameAtTime(tUs, MediaMetadataRetriever.OPTION_CLOSEST) ?: continue
                val w = GRID_W
                val h = maxOf(1, GRID_W * frame.height / frame.width)
                val cur = MotionFeatures.blur3(luma(Bitmap.createScaledBitmap(frame, w, h, true)), w, h)
                val tMs = tUs / 1000.0
                motion += MotionFeatures.sample(tMs, prev, cur, w, h)
                MotionFeatures.foot(tMs, prev, cur, w, h)?.let { feet += it }
                prev = cur
                onProgress((i + 1f) / frames)
            }
        } catch (_: Exception) {
            // An unreadable clip ends the sampling.
        } finally {
            runCatching { r.release() }
        }
        return Samples(motion, feet)
    }

    /** 8-bit luma (Rec. 601 weights) of every pixel, row by row. */
    private fun luma(b: Bitmap): IntArray {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return IntArray(px.size) {
            val c = px[it]
            (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000
        }
    }
}
