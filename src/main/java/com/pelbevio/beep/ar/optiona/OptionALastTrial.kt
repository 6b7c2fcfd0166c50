package com.pelbevio.beep.ar.optiona

/**
 * Metadata for an Option A trial and its video/artifacts.
 */
data class OptionALastTrial(
    val arMetres: Double,
    val tapeMetres: Double? = null,
    val withinPassBar: Boolean? = null,
    val percentError: Double? = null,
    val surfaceNote: String? = null,
    val lightingNote: String? = null,
    val setbackNote: String? = null,
    val videoPath: String? = null,
    val trialJsonPath: String? = null,
    val overlayStillPath: String? = null,
    val overlayBakePath: String? = null,
    val overlayBurnedPath: String? = null,
    val overlayBurnedIn: Boolean = false,
    val lineTouchNearStatus: String? = null,
    val lineTouchThresholdPreset: String? = null,
    val endOnParkPoseKind: String? = null,
    val appVersion: String,
    val label: String = "App-Measured",
) {
    /** When the session this trial belongs to was stamped (epoch ms); null until then. */
    var officialStampAt: Long? = null
}
