/*
 * Finds the fixed-name index file in a directory and builds the caption shown when sharing it.
 * resolveIndexJson returns that file only when isShareable accepts it, and otherwise returns null.
 */
package com.pelbevio.beep.ar.optiona

import java.io.File

/** Court-day rolling index shareable path (`trial_index.json`) + user-facing caption. */
object OptionATrialIndexShare {
    const val FILE_NAME = "trial_index.json"

    /**
     * The caption is fixed text except for fileName, which is inserted as given and is not checked
     * against FILE_NAME.
     */
    fun shareCaption(fileName: String): String =
        "Beep Option A App-Measured court-day rolling index ($fileName). Includes " +
            "conditionCounts / presetMatrix / lineTouchPresetCounts / burnSummary / videoCaptureSummary / " +
            "trackingLossSummary / passBarSummary / endOnParkSummary / lineTouchStatusSummary / setbackSummary / " +
            "deviceSummary / appVersionSummary / phaseTimingSummary / parkDurationSummary / overlayStillSummary / " +
            "sessionSpanSummary / arMetresSummary for court-day scan; index rows carry honest " +
            "overlayBurnedIn/overlayBurnedPath (true only with non-empty burned path) and videoCaptured/videoPath " +
            "(captured only with non-empty park path). Line-touch assist only; no unsupervised auto-DQ."

    fun resolveIndexJson(dir: File): File? {
        return File(dir, FILE_NAME).takeIf { isShareable(it) }
    }

    /**
     * Rejects missing paths, directories and zero-byte files.
     */
    fun isShareable(file: File): Boolean = file.exists() && file.isFile && file.length() > 0L
}
