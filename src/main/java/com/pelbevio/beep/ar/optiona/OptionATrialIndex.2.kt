package com.pelbevio.beep.ar.optiona

import kotlin.comparisons.compareValuesBy
import org.json.JSONObject

// Trial index helpers: export progress hints, preset-matrix readiness, the court-day TSV
// export and the choice of the next surface and lighting condition to trial.
object OptionATrialIndex {

    private const val SURFACE_LIGHTING_SEPARATOR = " / "
    /** Default number of condition lines in the export hint. */
    private const val DEFAULT_MAX_CONDITION_LINES_TOP3 = 2

    /**
     * Plain-text export hint: overall count row plus up to [maxConditionLines] condition lines.
     * The current surface/lighting condition sorts first when it has a line; the other rows keep
     * [conditionProgressLines] order. Returns null for missing/blank/invalid JSON or no trials.
     */
    fun exportProgressHint(
        indexJson: String?,
        surfaceNote: String? = null,
        lightingNote: String? = null,
        maxConditionLines: Int = DEFAULT_MAX_CONDITION_LINES_TOP3,
    ): String? {
        // Surrounding whitespace is ignored, so blank input counts as missing.
        val raw = indexJson?.trim()
        if (raw.isNullOrEmpty()) return null
        return try {
            val root = JSONObject(raw)
            val total = root.optInt("trialCount", 0)
            // This returns from the whole function. A missing or zero trialCount gives null even
            // when a trials array is present.
            if (total <= 0) return null

            val header = "Session index: $total trials (trial_index.json)"

            val conditionRows = conditionProgressLines(indexJson).toMutableList()
            if (conditionRows.isEmpty()) return header

            val currentSurface = normalizeConditionNote(surfaceNote)
            val currentLighting = normalizeConditionNote(lightingNote)
            val currentPrefix = "$currentSurface$SURFACE_LIGHTING_SEPARATOR$currentLighting:"

            val orderedConditions = buildList {
                // Only the first row for the current condition is moved to the front. The other
                // rows keep their order.
                val currentIdx = conditionRows.indexOfFirst { it.startsWith(currentPrefix) }
                if (currentIdx >= 0) add(conditionRows.removeAt(currentIdx))
                addAll(conditionRows)
            }

            val lines = buildList {
                add(header)
                // A negative limit is treated as 0, leaving just the header line.
                orderedConditions.take(maxConditionLines.coerceAtLeast(0)).forEach { add(it) }
            }

            lines.joinToString("\n")
        } catch (_: Exception) {
            null
        }
    }

    /** Count how many surface/lighting preset pairs have reached the target trial count. */
    fun matrixReadiness(
        indexJson: String?,
        surfaces: List<String> = OptionATrialSummary.SURFACE_PRESETS,
        lightings: List<String> = OptionATrialSummary.LIGHTING_PRESETS,
        targetPerCondition: Int = 10,
    ): PresetMatrixReadiness {
        val surfaceList = surfaces.map { it.trim() }.filter { it.isNotEmpty() }
        val lightingList = lightings.map { it.trim() }.filter { it.isNotEmpty() }
        val totalPresets = surfaceList.size * lightingList.size
        // This is computed before the empty-matrix check so that result still reports the overall
        // trial count.
        val totalTrials = overallTrialCount(indexJson)
        if (totalPresets == 0) {
            return PresetMatrixReadiness(
                completeCount = 0,
                totalPresets = 0,
                remainingCount = 0,
                targetTrials = targetPerCondition,
                totalTrials = totalTrials,
            )
        }

        val counts = conditionCountMap(indexJson)
        var complete = 0
        for (surface in surfaceList) {
            for (lighting in lightingList) {
                val acc = counts[Pair(surface, lighting)]
                val n = acc?.trialCount ?: 0
                // A target of 0 or below marks every pair complete, including pairs with no
                // trials.
                if (n >= targetPerCondition) complete++
            }
        }
        return PresetMatrixReadiness(
            completeCount = complete,
            totalPresets = totalPresets,
            remainingCount = (totalPresets - complete).coerceAtLeast(0),
            targetTrials = targetPerCondition,
            totalTrials = totalTrials,
        )
    }

    /** Plain-text matrix readiness line for reports, or null when there are no preset pairs. */
    fun matrixReadinessHint(readiness: PresetMatrixReadiness): String? {
        if (readiness.totalPresets == 0) return null
        // When remainingCount is 0 the line reads "complete" instead of listing what is left.
        val target = readiness.targetTrials
        return if (readiness.remainingCount == 0) {
            "Preset matrix complete: ${readiness.completeCount}/${readiness.totalPresets} at ≥$target"
        } else {
            "Preset matrix: ${readiness.completeCount}/${readiness.totalPresets} at ≥$target " +
                "· ${readiness.remainingCount} left"
        }
    }

    /**
     * Parse trial index JSON and return a court-day spreadsheet TSV.
     * Includes a header row even when trials are absent; invalid JSON falls back to the header row.
     */
    fun toCourtDayTsv(indexJson: String?): String {
        val header = listOf(
            "trialId",
            "deviceModel",
            "arMetres",
            "tapeMetres",
            "absErrorMetres",
            "withinPassBar",
            "surfaceNote",
            "lightingNote",
            "setbackNote",
            "lineTouchThresholdPreset",
            "lineTouchNearStatus",
            "videoCaptured",
            "overlayBurnedIn",
            "overlayBurnedPath",
            "overlayStillPath",
            "overlayBakePath",
            "trackingLossRemeasureCount",
            "trackingLossRecoveredCount",
            "endOnParkPoseKind",
            "endOnParkNearEnd",
            "parkRecordingDurationMs",
            "videoByteLength",
            "exportedAtEpochMs",
            "appVersion",
            "label",
        ).joinToString("\t")
        val raw = indexJson?.trim()
        if (raw.isNullOrEmpty()) return header
        return try {
            val root = JSONObject(raw)
            // A missing trials array still yields the header row.
            val trials = root.optJSONArray("trials") ?: return header
            val lines = mutableListOf(header)
            for (i in 0 until trials.length()) {
                // Entries that are not JSON objects are skipped without a row.
                val t = trials.optJSONObject(i) ?: continue
                val cells = buildList {
                    add(toCourtDayTsvCell(t, "trialId"))
                    // The explicit null check writes JSON null as an empty cell rather than the
                    // text "null".
                    add(sanitizeTsvCell(if (!t.has("deviceModel") || t.isNull("deviceModel")) "" else t.optString("deviceModel", "")))
                    add(toCourtDayTsvCell(t, "arMetres"))
                    add(toCourtDayTsvCell(t, "tapeMetres"))
                    add(toCourtDayTsvCell(t, "absErrorMetres"))
                    // An absent or null flag gives an empty cell. videoCaptured below writes
                    // "false" instead.
                    add(toCourtDayTsvBoolCell(t, "withinPassBar"))
                    add(sanitizeTsvCell(if (!t.has("surfaceNote") || t.isNull("surfaceNote")) "" else t.optString("surfaceNote", "")))
                    add(sanitizeTsvCell(if (!t.has("lightingNote") || t.isNull("lightingNote")) "" else t.optString("lightingNote", "")))
                    add(sanitizeTsvCell(if (!t.has("setbackNote") || t.isNull("setbackNote")) "" else t.optString("setbackNote", "")))
                    add(sanitizeTsvCell(if (!t.has("lineTouchThresholdPreset") || t.isNull("lineTouchThresholdPreset")) "" else t.optString("lineTouchThresholdPreset", "")))
                    add(sanitizeTsvCell(if (!t.has("lineTouchNearStatus") || t.isNull("lineTouchNearStatus")) "" else t.optString("lineTouchNearStatus", "")))
                    add(if (t.has("videoCaptured") && !t.isNull("videoCaptured")) t.optBoolean("videoCaptured", false).toString() else "false")
                    // Burned-in only counts when a burned overlay path is present.
                    val burnedPath = if (t.has("overlayBurnedPath") && !t.isNull("overlayBurnedPath")) t.optString("overlayBurnedPath", "").trim() else ""
                    // The flag is reported true only when a non-blank burned overlay path exists.
                    // A set flag with no path exports false.
                    val overlayBurnedIn = t.optBoolean("overlayBurnedIn", false) && burnedPath.isNotEmpty()
                    add(overlayBurnedIn.toString())
                    add(sanitizeTsvCell(if (!t.has("overlayBurnedPath") || t.isNull("overlayBurnedPath")) "" else t.optString("overlayBurnedPath", "")))
                    add(sanitizeTsvCell(if (!t.has("overlayStillPath") || t.isNull("overlayStillPath")) "" else t.optString("overlayStillPath", "")))
                    add(sanitizeTsvCell(if (!t.has("overlayBakePath") || t.isNull("overlayBakePath")) "" else t.optString("overlayBakePath", "")))
                    // A missing, non-numeric or negative count exports as 0.
                    add(t.optInt("trackingLossRemeasureCount", 0).coerceAtLeast(0).toString())
                    add(t.optInt("trackingLossRecoveredCount", 0).coerceAtLeast(0).toString())
                    add(sanitizeTsvCell(if (!t.has("endOnParkPoseKind") || t.isNull("endOnParkPoseKind")) "" else t.optString("endOnParkPoseKind", "")))
                    add(sanitizeTsvCell(if (!t.has("endOnParkNearEnd") || t.isNull("endOnParkNearEnd")) "" else t.optString("endOnParkNearEnd", "")))
                    add(toCourtDayTsvCell(t, "parkRecordingDurationMs"))
                    add(toCourtDayTsvCell(t, "videoByteLength"))
                    add(toCourtDayTsvCell(t, "exportedAtEpochMs"))
                    add(toCourtDayTsvCell(t, "appVersion"))
                    // Rows without a label, or with a blank one, are tagged "App-Measured".
                    add(toCourtDayTsvCell(t, "label").ifBlank { "App-Measured" })
                }
                lines.add(cells.joinToString("\t"))
            }
            lines.joinToString("\n")
        } catch (_: Exception) {
            header
        }
    }

    private fun toCourtDayTsvCell(t: JSONObject, key: String): String {
        if (!t.has(key) || t.isNull(key)) return ""
        // Non-null values use their JSON text form, so numbers keep their stored digits, e.g.
        // 1.25.
        val raw = t.opt(key)?.toString().orEmpty()
        return sanitizeTsvCell(raw)
    }

    private fun toCourtDayTsvBoolCell(t: JSONObject, key: String): String {
        if (!t.has(key) || t.isNull(key)) return ""
        return t.optBoolean(key, false).toString()
    }

    /**
     * Tabs and line breaks become spaces so every trial stays on one row with aligned columns.
     */
    private fun sanitizeTsvCell(raw: String): String =
        raw
            .replace("\t", " ")
            .replace("\r", " ")
            .replace("\n", " ")

    private fun overallTrialCount(indexJson: String?): Int {
        val raw = indexJson?.trim()
        if (raw.isNullOrEmpty()) return 0
        return try {
            val root = JSONObject(raw)
            // -1 marks a missing count, so an explicit 0 is kept. A missing or negative trialCount
            // falls back to the length of the trials array.
            val declared = root.optInt("trialCount", -1)
            if (declared >= 0) {
                declared
            } else {
                root.optJSONArray("trials")?.length() ?: 0
            }
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Pick the preset pair below target with the fewest logged trials; ties are broken by
     * comparing the candidates' outside pass-bar count and then the surface note.
     */
    fun suggestNextCondition(
        indexJson: String?,
        surfaces: List<String> = OptionATrialSummary.SURFACE_PRESETS,
        lightings: List<String> = OptionATrialSummary.LIGHTING_PRESETS,
        targetPerCondition: Int = 10,
    ): NextConditionSuggestion? {
        val counts = conditionCountMap(indexJson)
        val surfaceList = surfaces.map { it.trim() }.filter { it.isNotEmpty() }
        val lightingList = lightings.map { it.trim() }.filter { it.isNotEmpty() }
        val pairs =
            when {
                // Without both preset lists, only the "unspecified"/"unspecified" condition is
                // considered. It is still offered with zero trials when the index never logged it.
                surfaceList.isNotEmpty() && lightingList.isNotEmpty() ->
                    surfaceList.flatMap { s -> lightingList.map { l -> Pair(s, l) } }
                else -> {
                    val unfinished =
                        counts.keys
                            .filter { (s, l) ->
                                s == "unspecified" && l == "unspecified" &&
                                    (counts[Pair(s, l)]?.trialCount ?: 0) < targetPerCondition
                            }
                    if (unfinished.isNotEmpty()) {
                        unfinished.toList()
                    } else {
                        listOf(Pair("unspecified", "unspecified"))
                    }
                }
            }
        if (pairs.isEmpty()) return null

        var best: NextConditionSuggestion? = null
        for ((surface, lighting) in pairs) {
            // A pair with no logged trials counts as zero trials, so unlogged presets are
            // suggested first.
            val acc = counts[Pair(surface, lighting)] ?: ConditionAcc()
            // Pairs already at target are never suggested, so when every pair is done the result
            // is null.
            if (acc.trialCount >= targetPerCondition) continue
            val candidate =
                NextConditionSuggestion(
                    surfaceNote = surface,
                    lightingNote = lighting,
                    trialCount = acc.trialCount,
                    targetTrials = targetPerCondition,
                    withinPassBarCount = acc.withinPassBarCount,
                    outsidePassBarCount = acc.outsidePassBarCount,
                )
            // Strictly fewer trials wins outright. On a tie, fewer outside-pass-bar trials wins,
            // then the alphabetically smaller surface note. A full tie keeps the pair met first,
            // because the comparison must be below zero. Example: two pairs at 3 trials with 2 and
            // 1 outside the bar; the one with 1 is chosen.
            if (best == null || candidate.trialCount < best.trialCount ||
                (candidate.trialCount == best.trialCount &&
                        compareValuesBy(
                            candidate,
                            best,
                            { it.outsidePassBarCount },
                            { it.surfaceNote },
                        ) < 0)
            ) {
                best = candidate
            }
        }
        return best
    }
}
