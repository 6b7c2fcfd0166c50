/*
 * Opens a clip with MediaMetadataRetriever, reads its size, duration and frame rate from metadata
 * strings, and returns them as FootageInfo, or null when they cannot be read.
 */
package com.pelbevio.beep.sprint

import android.media.MediaMetadataRetriever
import android.os.Build

/** Reads basic facts about a clip via [MediaMetadataRetriever] — no frame bitmaps needed. */
object FootageProbe {

    fun read(path: String): FootageInfo? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(path)
            // A missing or non-numeric width or height returns null, and the finally block still
            // runs.
            val w = r.meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: return null
            val h = r.meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: return null
            val durMs = r.meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            var fps = r.meta(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull() ?: 0.0
            // fall back to frame count over duration when no frame rate is reported
            if (fps <= 0.0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && durMs > 0) {
                val frames = r.meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toDoubleOrNull() ?: 0.0
                // For example, 300 frames over 10000 ms gives 30 fps.
                if (frames > 0) fps = 1000.0 * frames / durMs
            }
            FootageInfo(w, h, fps, durMs)
        } catch (e: Exception) {
            null
        } finally {
            // Wrapped so that a failure in release cannot replace the returned value.
            runCatching { r.release() }
        }
    }

    private fun MediaMetadataRetriever.meta(key: Int): String? = extractMetadata(key)
}
