package com.pelbevio.beep.sprint

import kotlin.math.abs

/**
 * Pure logic for the interactive Measure-screen control that lets the user change the sprint
 * distance on site. Changing it regenerates the split marks and clamps into the allowed range.
 */
object MeasureDistancePicker {

    /** Preset options offered in the list. */
    val OPTIONS_M: List<Double> = SprintSettings.PRESETS_M

    /** Pre-select the option matching the current distance, or null for a custom distance (→ Custom row). */
    fun preselected(currentM: Double): Double? = OPTIONS_M.firstOrNull { abs(it - currentM) < 1e-6 }

    /**
     * Parse user-entered custom distance text ("37", "37.5", "37,5"). Returns the clamped metres, or
     * null when it isn't a number within 3–100 m.
     */
    fun parseCustom(text: String): Double? {
        // A comma is read as the decimal point: "37,5" becomes 37.5.
        val v = text.trim().replace(',', '.').toDoubleOrNull() ?: return null
        // "NaN" parses to NaN, which fails every comparison, so it is tested explicitly. The range
        // is checked before clamping, so out-of-range text is rejected rather than clamped.
        if (v.isNaN() || v < SprintSettings.MIN_TOTAL_M || v > SprintSettings.MAX_TOTAL_M) return null
        return SprintSplits.clampTotal(v)
    }

    /**
     * Apply a chosen distance to the current settings. Regenerates the split marks at the new distance
     * and clamps into range; a no-op choice returns the settings unchanged.
     */
    fun applyChoice(current: SprintSettings, chosenM: Double): SprintSettings {
        val total = SprintSplits.clampTotal(chosenM)
        // When nothing changes, the same instance is returned, so existing split marks are kept.
        if (abs(total - current.totalM) < 1e-9) return current
        return current.copy(totalM = total, splitMarksM = SprintSplits.defaultMarks(total))
    }
}
