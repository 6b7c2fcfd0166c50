/*
 * Turns one AR distance measurement, an optional tape measurement and setup notes into an
 * OptionALastTrial record and into display text. buildLastTrial cleans the inputs: blank strings
 * become null, a NaN percent error is dropped, and pass-bar and percent values exist only when a
 * tape value is given. certifySummaryLines then prints that record one line at a time, leaving out
 * absent fields. passBarReadout and setupOptionsSummary each build a one-line readout straight
 * from raw values.
 */
package com.pelbevio.beep.ar.optiona

import kotlin.math.abs

internal object OptionATrialSummary {

    val SURFACE_PRESETS = listOf("grass", "court", "concrete", "shiny gym")
    val LIGHTING_PRESETS = listOf("sun", "overcast", "indoor bright", "indoor dim")
    val SETBACK_PRESETS = listOf("5 m", "8 m", "10 m", "12 m", "15 m")

    /**
     * Sign is discarded, so AR 10.30 vs tape 10.00 and AR 9.70 vs tape 10.00 both give 0.30.
     */
    fun absErrorMetres(arMetres: Double, tapeMetres: Double): Double =
        abs(arMetres - tapeMetres)

    /**
     * Null, empty and whitespace-only notes each count as missing, so all three need visible text.
     */
    fun setupOptionsComplete(
        surfaceNote: String?,
        lightingNote: String?,
        setbackNote: String?,
    ): Boolean = !surfaceNote.isNullOrBlank() &&
        !lightingNote.isNullOrBlank() &&
        !setbackNote.isNullOrBlank()

    fun setupOptionsSummary(
        surfaceNote: String?,
        lightingNote: String?,
        setbackNote: String?,
        lineTouchLabel: String? = "Default",
    ): String {
        // Missing parts print as "—", so every summary has four slots; (" grass ", null, "8 m")
        // with the default label gives "grass · — · 8 m · Default".
        fun part(raw: String?) = raw?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
        val line = lineTouchLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Default"
        return listOf(part(surfaceNote), part(lightingNote), part(setbackNote), line).joinToString(" · ")
    }

    fun passBarReadout(
        arMetres: Double,
        tapeMetres: Double,
        maxAbsError: Double = OptionAMath.DEFAULT_MAX_ABS_ERROR_M,
    ): String {
        val err = absErrorMetres(arMetres, tapeMetres)
        // The check is inclusive, so an error exactly equal to the bar counts as WITHIN; with
        // maxAbsError 0.25, AR 10.30 vs tape 10.00 reads "|Δ|=0.30 m > 0.25 m — OUTSIDE".
        val within = err <= maxAbsError
        val verdict = if (within) "WITHIN" else "OUTSIDE"
        return "App-Measured pass bar vs tape: |Δ|=%.2f m %s %.2f m — %s (not Official)".format(
            err,
            if (within) "≤" else ">",
            maxAbsError,
            verdict,
        )
    }

    fun certifySummaryLines(trial: OptionALastTrial): List<String> {
        val lines = mutableListOf<String>()
        lines.add("%s: %.2f m AR".format(trial.label, trial.arMetres))
        // Pass-bar and percent lines are added only when a tape value exists; a null withinPassBar
        // adds no pass-bar line.
        trial.tapeMetres?.let { tape ->
            lines.add("Tape: %.2f m".format(tape))
            when (trial.withinPassBar) {
                true -> lines.add(
                    "Pass bar (≤%.2f m): yes — App-Measured only".format(OptionAMath.DEFAULT_MAX_ABS_ERROR_M),
                )
                false -> lines.add(
                    "Pass bar (≤%.2f m): no — App-Measured only".format(OptionAMath.DEFAULT_MAX_ABS_ERROR_M),
                )
                null -> {}
            }
            // A NaN percent is skipped rather than printed.
            trial.percentError?.let { pct ->
                if (!pct.isNaN()) lines.add("Percent error: %.2f%%".format(pct))
            }
        }
        val setup = listOfNotNull(
            trial.surfaceNote?.takeIf { it.isNotBlank() }?.let { "Surface: $it" },
            trial.lightingNote?.takeIf { it.isNotBlank() }?.let { "Lighting: $it" },
            trial.setbackNote?.takeIf { it.isNotBlank() }?.let { "Setback: $it" },
        )
        lines.addAll(setup)
        // Saved items keep this fixed order and are joined with " + ", e.g. "Saved: park video +
        // trial JSON"; the line is left out when nothing was saved.
        val saves = buildList {
            if (!trial.videoPath.isNullOrBlank()) add("park video")
            if (!trial.trialJsonPath.isNullOrBlank()) add("trial JSON")
            if (!trial.overlayStillPath.isNullOrBlank()) add("overlay still")
            if (!trial.overlayBakePath.isNullOrBlank()) add("overlay bake")
            // Here the flag alone decides; buildLastTrial is where it is tied to a non-blank
            // burned path.
            if (trial.overlayBurnedIn) add("burned overlay")
        }
        if (saves.isNotEmpty()) {
            lines.add("Saved: ${saves.joinToString(" + ")}")
        }
        trial.lineTouchNearStatus?.takeIf { it.isNotBlank() }?.let { near ->
            lines.add("Line-touch near (assist): $near — human confirm only")
        }
        trial.lineTouchThresholdPreset?.takeIf { it.isNotBlank() }?.let { preset ->
            lines.add("Line-touch thresholds (assist): $preset")
        }
        trial.endOnParkPoseKind?.takeIf { it.isNotBlank() }?.let { kind ->
            lines.add("End-on park (assist): $kind")
        }
        return lines
    }

    fun buildLastTrial(
        arMetres: Double,
        tapeMetres: Double?,
        surfaceNote: String?,
        lightingNote: String?,
        setbackNote: String?,
        videoPath: String?,
        trialJsonPath: String?,
        lineTouchNearStatus: String?,
        lineTouchThresholdPreset: String? = null,
        overlayStillPath: String? = null,
        overlayBakePath: String? = null,
        overlayBurnedPath: String? = null,
        overlayBurnedIn: Boolean = false,
        endOnParkPoseKind: String? = null,
        appVersion: String,
    ): OptionALastTrial {
        // Both stay null without a tape value, which is what makes certifySummaryLines skip its
        // tape-only lines.
        val within = tapeMetres?.let { OptionAMath.withinPassBar(arMetres, it) }
        val pct = tapeMetres?.let { OptionAMath.percentError(arMetres, it) }
        return OptionALastTrial(
            arMetres = arMetres,
            tapeMetres = tapeMetres,
            withinPassBar = within,
            percentError = pct?.takeIf { !it.isNaN() },
            surfaceNote = surfaceNote?.takeIf { it.isNotBlank() },
            lightingNote = lightingNote?.takeIf { it.isNotBlank() },
            setbackNote = setbackNote?.takeIf { it.isNotBlank() },
            videoPath = videoPath?.takeIf { it.isNotBlank() },
            trialJsonPath = trialJsonPath?.takeIf { it.isNotBlank() },
            overlayStillPath = overlayStillPath?.takeIf { it.isNotBlank() },
            overlayBakePath = overlayBakePath?.takeIf { it.isNotBlank() },
            overlayBurnedPath = overlayBurnedPath?.takeIf { it.isNotBlank() },
            overlayBurnedIn = overlayBurnedIn && !overlayBurnedPath.isNullOrBlank(),
            lineTouchNearStatus = lineTouchNearStatus?.takeIf { it.isNotBlank() },
            lineTouchThresholdPreset = lineTouchThresholdPreset?.takeIf { it.isNotBlank() },
            endOnParkPoseKind = endOnParkPoseKind?.takeIf { it.isNotBlank() },
            appVersion = appVersion,
            "App-Measured",
        )
    }
}
