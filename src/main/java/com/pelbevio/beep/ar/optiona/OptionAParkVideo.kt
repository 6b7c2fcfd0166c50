/*
 * Finds a usable park video from one or two candidate paths and supplies its share caption.
 */
package com.pelbevio.beep.ar.optiona

import java.io.File

/** Helpers for locating and sharing the ARCore camera-only park recording (overlay not burned in). */
object OptionAParkVideo {
    /**
     * The preferred path is tried first and blank paths are skipped. A file counts only if it
     * exists, is a regular file and is non-empty; otherwise the result is null.
     */
    fun resolveParkMp4(preferredPath: String?, fallbackPath: String? = null): File? {
        listOf(preferredPath, fallbackPath)
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .asSequence()
            .map(::File)
            .firstOrNull { it.exists() && it.isFile && it.length() > 0L }
            ?.let { return it }
        return null
    }

    fun isShareable(preferredPath: String?, fallbackPath: String? = null): Boolean =
        resolveParkMp4(preferredPath, fallbackPath) != null

    fun shareCaption(fileName: String): String =
        "Beep Option A App-Measured park recording ($fileName). " +
            "Raw ARCore camera dataset — Compose gold overlay is NOT burned in (overlayBurnedIn false; overlay still / bake JSON are sidecars). " +
            "Line-touch assist only; no unsupervised auto-DQ."
}
