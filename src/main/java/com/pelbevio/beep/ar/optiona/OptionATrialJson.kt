/*
 * Chooses which trial JSON file to share and supplies its caption; isShareable just reports
 * whether resolveTrialJson found a file.
 */
package com.pelbevio.beep.ar.optiona

import java.io.File

/** Option A evidence-pack trial JSON export rules + share caption. */
object OptionATrialJson {
    fun shareCaption(fileName: String): String =
        "Beep Option A App-Measured trial JSON ($fileName). Evidence-pack export — " +
            "overlayBurnedIn true only when burn succeeded (else false; park MP4 is raw ARCore dataset; " +
            "overlay still / bake JSON are sidecars). Line-touch assist only; no unsupervised auto-DQ."

    /**
     * Null or whitespace-only paths are skipped after trimming. The preferred path wins when it is
     * an existing, non-empty regular file. For example, a preferred path of "  " with a valid
     * fallback yields the fallback.
     */
    fun resolveTrialJson(
        preferredPath: String?,
        fallbackPath: String? = null,
    ): File? = sequenceOf(preferredPath, fallbackPath)
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .map(::File)
        .firstOrNull { it.exists() && it.isFile && it.length() > 0L }

    fun isShareable(preferredPath: String?, fallbackPath: String? = null): Boolean =
        resolveTrialJson(preferredPath, fallbackPath) != null
}
