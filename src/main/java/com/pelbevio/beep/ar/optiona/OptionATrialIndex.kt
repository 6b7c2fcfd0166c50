/*
 * Collects recorded trial rows into one JSON index document and reads that document back as
 * summaries, progress lines and next-step suggestions. appendRow parses the previous index,
 * appends the new row and rebuilds every summary block from the full trial list with the build*
 * functions. Most readers reparse an index string, recompute from its "trials" array when one
 * exists and otherwise fall back to the stored summary block. Blank or unparsable input gives a
 * zero summary, an empty list or null instead of an exception. Hint functions turn those summaries
 * into one-line UI strings, and toCourtDayTsv flattens the trials into a tab-separated sheet. No
 * state is kept between calls: everything travels in the JSON string the caller passes back in.
 */
package com.pelbevio.beep.ar.optiona

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON trial index, the per-condition progress lines and the session hint from recorded trials.
 */
object OptionATrialIndex {

    const val COURT_DAY_TSV_FILE_NAME = "court_day.tsv"
    /**
     * Shown in the sessionIndexHint label. The exportProgressHint header writes the same file name
     * as its own literal, so renaming the file means changing both places.
     */
    const val INDEX_FILE_NAME = "trial_index.json"
    /**
     * Default per-cell target for surface/lighting pairs. It is copied into each conditionCounts
     * row, and matrixReadiness and suggestNextCondition use it as their default threshold.
     */
    const val TARGET_TRIALS_PER_CONDITION = 10
    /**
     * Default per-preset target for line-touch threshold presets. It is written into each
     * lineTouchPresetCounts row and used as the default by suggestNextLineTouchPreset and
     * lineTouchValidationHint.
     */
    const val TARGET_LINE_TOUCH_TRIALS_PER_PRESET = 10
    /**
     * Placeholder key for a missing note. noteFromTrial, conditionCountMap and the line-touch
     * preset grouping all map absent, JSON-null or blank values to it, so all such trials fall
     * into one group.
     */
    const val UNSPECIFIED = "unspecified"

    /** Trims the note; a missing or blank note becomes [UNSPECIFIED]. */
    fun normalizeConditionNote(raw: String?): String {
        // Case is kept, so "Grass" and "grass" become different condition keys in every grouping
        // further down. Only surrounding whitespace is removed.
        val t = raw?.trim().orEmpty()
        return if (t.isEmpty()) UNSPECIFIED else t
    }

    /**
     * Returns a complete new index string, not a delta. Rows are never de-duplicated, so appending
     * the same row twice counts it twice in every summary. A null or blank existingJson starts a
     * fresh index holding only the new row.
     */
    fun appendRow(existingJson: String?, row: OptionATrialIndexRow): String {
        val trials = mutableListOf<JSONObject>()
        val existing = existingJson?.trim().orEmpty()
        if (existing.isNotEmpty()) {
            // optJSONObject returns null for entries that are not objects, so stray numbers or
            // strings in the old "trials" array are dropped silently.
            try {
                val root = JSONObject(existing)
                val arr = root.optJSONArray("trials")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { trials.add(it) }
                    }
                }
            } catch (_: Exception) {
                // If the old index cannot be parsed, any trials collected before the failure are
                // discarded. The rebuilt index then holds only the new row, and earlier history is
                // lost from it.
                trials.clear()
            }
        }
        // The new row always goes last, so the trial order matches append order. The session-span
        // builder sorts timestamps itself and does not rely on this order.
        trials.add(row.toJsonObject())
        // Top-level pass-bar counts skip trials whose withinPassBar is missing or JSON null. With
        // three trials and one untaped, within + outside is 2 while trialCount is 3.
        var within = 0
        var outside = 0
        for (t in trials) {
            if (!t.has("withinPassBar") || t.isNull("withinPassBar")) continue
            if (t.optBoolean("withinPassBar", false)) within++ else outside++
        }
        val out = JSONObject().apply {
            put("label", "App-Measured")
            // The pass bar is recorded next to the counts, so readers can show which threshold the
            // verdicts were judged against.
            put("passBarMetres", OptionAMath.DEFAULT_MAX_ABS_ERROR_M)
            put("trialCount", trials.size)
            put("withinPassBarCount", within)
            put("outsidePassBarCount", outside)
            // conditionCounts is written before "trials" but computed from the same list, so the
            // two always agree inside a freshly built index.
            put("conditionCounts", buildConditionCounts(trials))
            val arr = JSONArray()
            for (t in trials) arr.put(t)
            put("trials", arr)
            // Serializes the object built so far and feeds it back through matrixReadiness. This
            // must stay after the put of "trials": conditionCountMap prefers that array, and
            // trialCount is already present, so the readiness block includes the new row.
            val readiness = matrixReadiness(toString())
            put(
                "presetMatrix",
                JSONObject().apply {
                    put("completeCount", readiness.completeCount)
                    put("totalPresets", readiness.totalPresets)
                    put("remainingCount", readiness.remainingCount)
                    put("targetTrials", readiness.targetTrials)
                },
            )
            // Per-preset line-touch status counts. lineTouchPresetCountMap reads these back only
            // when an index has no "trials" array.
            put("lineTouchPresetCounts", buildLineTouchPresetCounts(trials))
            val burn = buildBurnSummary(trials)
            put(
                "burnSummary",
                JSONObject().apply {
                    put("burnedInCount", burn.burnedInCount)
                    put("burnFailedOrSkippedCount", burn.burnFailedOrSkippedCount)
                    put("trialCount", burn.trialCount)
                },
            )
            val videoCap = buildVideoCaptureSummary(trials)
            put(
                "videoCaptureSummary",
                JSONObject().apply {
                    put("capturedCount", videoCap.capturedCount)
                    put("missedOrSkippedCount", videoCap.missedOrSkippedCount)
                    put("trialCount", videoCap.trialCount)
                },
            )
            val trackLoss = buildTrackingLossSummary(trials)
            put(
                "trackingLossSummary",
                JSONObject().apply {
                    // The key is spelled as it stands here and in trackingLossSummary. The writer
                    // and the reader must use the identical spelling, or stored summaries read
                    // back as zero.
                    put("remasureEventCount", trackLoss.remasureEventCount)
                    put("recoveredEventCount", trackLoss.recoveredEventCount)
                    put("trialsWithRemeasureCount", trackLoss.trialsWithRemeasureCount)
                    put("trialCount", trackLoss.trialCount)
                },
            )

            val passBar = buildPassBarSummary(trials)
            put(
                "passBarSummary",
                JSONObject().apply {
                    put("withinPassBarCount", passBar.withinPassBarCount)
                    put("outsidePassBarCount", passBar.outsidePassBarCount)
                    put("noTapeCount", passBar.noTapeCount)
                    put("trialsWithTapeCount", passBar.trialsWithTapeCount)
                    // JSONObject.put returns the object itself, so the elvis branch runs only when
                    // the value is null. It then writes an explicit JSON null, so the key is
                    // present in every index either way.
                    passBar.meanAbsErrorMetres?.let { put("meanAbsErrorMetres", it) }
                        ?: put("meanAbsErrorMetres", JSONObject.NULL)
                    passBar.maxAbsErrorMetres?.let { put("maxAbsErrorMetres", it) }
                        ?: put("maxAbsErrorMetres", JSONObject.NULL)
                    put("passBarMetres", passBar.passBarMetres)
                    put("trialCount", passBar.trialCount)
                },
            )
            val endOn = buildEndOnParkSummary(trials)
            put(
                "endOnParkSummary",
                JSONObject().apply {
                    put("endOnReadyCount", endOn.endOnReadyCount)
                    put("sideOnCount", endOn.sideOnCount)
                    put("nearOutOfFrameCount", endOn.nearOutOfFrameCount)
                    put("degenerateCount", endOn.degenerateCount)
                    put("unspecifiedCount", endOn.unspecifiedCount)
                    put("trialCount", endOn.trialCount)
                },
            )
            val lineTouch = buildLineTouchStatusSummary(trials)
            put(
                "lineTouchStatusSummary",
                JSONObject().apply {
                    put("hitCount", lineTouch.hitCount)
                    put("shortCount", lineTouch.shortCount)
                    put("unsureCount", lineTouch.unsureCount)
                    put("noFootCount", lineTouch.noFootCount)
                    put("unspecifiedCount", lineTouch.unspecifiedCount)
                    put("trialCount", lineTouch.trialCount)
                },
            )
            val setback = buildSetbackSummary(trials)
            put(
                "setbackSummary",
                JSONObject().apply {
                    // Setback counts always include every preset, even at zero, plus one extra key
                    // for each non-preset label seen in the trials.
                    val countsObj = JSONObject()
                    for ((k, v) in setback.counts) countsObj.put(k, v)
                    put("counts", countsObj)
                    put("unspecifiedCount", setback.unspecifiedCount)
                    put("trialCount", setback.trialCount)
                    put("targetTrials", setback.targetTrials)
                },
            )
            val device = buildDeviceSummary(trials)
            put(
                "deviceSummary",
                JSONObject().apply {
                    // Device names keep their first-seen casing. The map arrives already ordered
                    // by count, descending, from buildDeviceSummary.
                    val countsObj = JSONObject()
                    for ((k, v) in device.counts) countsObj.put(k, v)
                    put("counts", countsObj)
                    put("unknownCount", device.unknownCount)
                    put("trialCount", device.trialCount)
                    put("distinctDeviceCount", device.distinctDeviceCount)
                },
            )
            val appVer = buildAppVersionSummary(trials)
            put(
                "appVersionSummary",
                JSONObject().apply {
                    val countsObj = JSONObject()
                    for ((k, v) in appVer.counts) countsObj.put(k, v)
                    put("counts", countsObj)
                    put("unknownCount", appVer.unknownCount)
                    put("trialCount", appVer.trialCount)
                    put("distinctVersionCount", appVer.distinctVersionCount)
                },
            )
            val phaseTiming = buildPhaseTimingSummary(trials)
            put(
                "phaseTimingSummary",
                JSONObject().apply {
                    // Phase maps hold only phases with at least one usable timing. A phase never
                    // timed has no key at all here, rather than a zero.
                    val meanObj = JSONObject()
                    for ((k, v) in phaseTiming.meanMsByPhase) meanObj.put(k, v)
                    val medianObj = JSONObject()
                    for ((k, v) in phaseTiming.medianMsByPhase) medianObj.put(k, v)
                    put("meanMsByPhase", meanObj)
                    put("medianMsByPhase", medianObj)
                    put("trialsWithTimingsCount", phaseTiming.trialsWithTimingsCount)
                    put("trialCount", phaseTiming.trialCount)
                },
            )
            val parkDuration = buildParkDurationSummary(trials)
            put(
                "parkDurationSummary",
                JSONObject().apply {
                    // Each nullable statistic is written as an explicit JSON null when absent,
                    // matching the pattern used in the pass-bar block above.
                    parkDuration.meanParkRecordingDurationMs?.let { put("meanParkRecordingDurationMs", it) }
                        ?: put("meanParkRecordingDurationMs", JSONObject.NULL)
                    parkDuration.medianParkRecordingDurationMs?.let { put("medianParkRecordingDurationMs", it) }
                        ?: put("medianParkRecordingDurationMs", JSONObject.NULL)
                    put("trialsWithDurationCount", parkDuration.trialsWithDurationCount)
                    put("totalVideoBytes", parkDuration.totalVideoBytes)
                    parkDuration.meanVideoByteLength?.let { put("meanVideoByteLength", it) }
                        ?: put("meanVideoByteLength", JSONObject.NULL)
                    put("trialsWithBytesCount", parkDuration.trialsWithBytesCount)
                    put("trialCount", parkDuration.trialCount)
                },
            )
            val overlayStill = buildOverlayStillSummary(trials)
            put(
                "overlayStillSummary",
                JSONObject().apply {
                    put("stillPresentCount", overlayStill.stillPresentCount)
                    put("bakePresentCount", overlayStill.bakePresentCount)
                    put("bothPresentCount", overlayStill.bothPresentCount)
                    put("stillMissingCount", overlayStill.stillMissingCount)
                    put("bakeMissingCount", overlayStill.bakeMissingCount)
                    put("trialCount", overlayStill.trialCount)
                },
            )
            val sessionSpan = buildSessionSpanSummary(trials)
            put(
                "sessionSpanSummary",
                JSONObject().apply {
                    // Timestamps are epoch milliseconds. spanMs and the gap statistics are null
                    // when too few trials carry a positive timestamp.
                    sessionSpan.firstExportedAtEpochMs?.let { put("firstExportedAtEpochMs", it) }
                        ?: put("firstExportedAtEpochMs", JSONObject.NULL)
                    sessionSpan.lastExportedAtEpochMs?.let { put("lastExportedAtEpochMs", it) }
                        ?: put("lastExportedAtEpochMs", JSONObject.NULL)
                    sessionSpan.spanMs?.let { put("spanMs", it) }
                        ?: put("spanMs", JSONObject.NULL)
                    sessionSpan.meanInterTrialGapMs?.let { put("meanInterTrialGapMs", it) }
                        ?: put("meanInterTrialGapMs", JSONObject.NULL)
                    sessionSpan.medianInterTrialGapMs?.let { put("medianInterTrialGapMs", it) }
                        ?: put("medianInterTrialGapMs", JSONObject.NULL)
                    put("trialsWithTimestampCount", sessionSpan.trialsWithTimestampCount)
                    put("trialCount", sessionSpan.trialCount)
                },
            )
            val arMetres = buildArMetresSummary(trials)
            put(
                "arMetresSummary",
                JSONObject().apply {
                    // The four AR statistics are null together: either no trial carries a finite
                    // arMetres, or all four are filled.
                    arMetres.meanArMetres?.let { put("meanArMetres", it) } ?: put("meanArMetres", JSONObject.NULL)
                    arMetres.medianArMetres?.let { put("medianArMetres", it) } ?: put("medianArMetres", JSONObject.NULL)
                    arMetres.minArMetres?.let { put("minArMetres", it) } ?: put("minArMetres", JSONObject.NULL)
                    arMetres.maxArMetres?.let { put("maxArMetres", it) } ?: put("maxArMetres", JSONObject.NULL)
                    put("withinTargetPassBarCount", arMetres.withinTargetPassBarCount)
                    put("outsideTargetPassBarCount", arMetres.outsideTargetPassBarCount)
                    put("shortOfTargetCount", arMetres.shortOfTargetCount)
                    put("longOfTargetCount", arMetres.longOfTargetCount)
                    put("trialsWithArCount", arMetres.trialsWithArCount)
                    put("targetMetres", arMetres.targetMetres)
                    put("passBarMetres", arMetres.passBarMetres)
                    put("trialCount", arMetres.trialCount)
                },
            )
        }
        // Pretty-printed with a two-space indent. Readers in this object reparse the text, so the
        // layout does not change any result.
        return out.toString(2)
    }

    /**
     * Groups trials by the pair (surface note, lighting note) after normalization. Output rows are
     * sorted by surface, then lighting, using case-sensitive String order, so "Clay" sorts before
     * "grass" and uppercase names lead.
     */
    fun buildConditionCounts(trials: List<JSONObject>): JSONArray {
        val map = linkedMapOf<Pair<String, String>, ConditionAcc>()
        for (t in trials) {
            val surface = noteFromTrial(t, "surfaceNote")
            val lighting = noteFromTrial(t, "lightingNote")
            val key = surface to lighting
            val acc = map.getOrPut(key) { ConditionAcc() }
            acc.trialCount++
            if (t.has("withinPassBar") && !t.isNull("withinPassBar")) {
                if (t.optBoolean("withinPassBar", false)) acc.withinPassBarCount++ else acc.outsidePassBarCount++
            }
        }
        val arr = JSONArray()
        for ((key, acc) in map.entries.sortedWith(compareBy({ it.key.first }, { it.key.second }))) {
            arr.put(
                JSONObject().apply {
                    put("surfaceNote", key.first)
                    put("lightingNote", key.second)
                    put("trialCount", acc.trialCount)
                    put("withinPassBarCount", acc.withinPassBarCount)
                    put("outsidePassBarCount", acc.outsidePassBarCount)
                    // The target is stored per row, so conditionProgressLines and sessionIndexHint
                    // can show it without knowing the constant.
                    put("targetTrials", TARGET_TRIALS_PER_CONDITION)
                },
            )
        }
        return arr
    }

    /**
     * Absent and JSON-null values become UNSPECIFIED before optString runs. Non-string values are
     * turned into their text form by optString and then trimmed, so a numeric note 3 becomes "3".
     */
    private fun noteFromTrial(t: JSONObject, key: String): String {
        if (!t.has(key) || t.isNull(key)) return UNSPECIFIED
        return normalizeConditionNote(t.optString(key, ""))
    }

    /** One line per surface/lighting cell with progress toward [targetPerCondition] trials. */
    fun conditionProgressLines(indexJson: String?, targetPerCondition: Int = TARGET_TRIALS_PER_CONDITION): List<String> {
        // Reads only the stored "conditionCounts" array, never "trials". An index that lacks
        // conditionCounts yields an empty list even when it has trials.
        if (indexJson.isNullOrBlank()) return emptyList()
        val arr = try {
            JSONObject(indexJson).optJSONArray("conditionCounts") ?: return emptyList()
        } catch (_: Exception) {
            return emptyList()
        }
        val lines = mutableListOf<String>()
        try {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                // A stored blank note is shown as UNSPECIFIED, so lines never begin with an empty
                // label.
                val surface = c.optString("surfaceNote", UNSPECIFIED).ifBlank { UNSPECIFIED }
                val lighting = c.optString("lightingNote", UNSPECIFIED).ifBlank { UNSPECIFIED }
                val count = c.optInt("trialCount", 0)
                // The row's own stored target wins. The parameter is used only for rows written
                // without targetTrials.
                val target = c.optInt("targetTrials", targetPerCondition)
                val within = c.optInt("withinPassBarCount", 0)
                val outside = c.optInt("outsidePassBarCount", 0)
                // The " / " between the notes and the colon after them form the prefix that
                // exportProgressHint matches to find the current condition, so this format and
                // SURFACE_LIGHTING_SEPARATOR must stay in step.
                val base = "$surface / $lighting: $count/$target"
                // Example: "grass / dusk: 3/10 (2 within · 1 outside)". When neither pass-bar
                // counter is positive, only "grass / dusk: 3/10" is shown.
                lines.add(
                    if (within + outside > 0) {
                        "$base ($within within · $outside outside)"
                    } else {
                        base
                    },
                )
            }
            return lines
        } catch (_: Exception) {
            // Any exception while walking the rows drops lines already built and returns nothing,
            // rather than a partial list.
            return emptyList()
        }
    }

    /** Short label, e.g. trial_index.json · 12 trials · grass/outdoor 3/10. */
    fun sessionIndexHint(indexJson: String?): String? {
        // Null is returned for blank or unparsable JSON and for a missing, zero or negative
        // trialCount.
        if (indexJson.isNullOrBlank()) return null
        return try {
            val root = JSONObject(indexJson)
            val n = root.optInt("trialCount", 0)
            if (n <= 0) return null
            val arr = root.optJSONArray("conditionCounts")
            // Only the first conditionCounts row is shown. After buildConditionCounts sorting that
            // is the alphabetically first cell, not the current one. Unlike the progress lines,
            // the notes here are joined by "/" without spaces.
            val suffix = if (arr != null && arr.length() > 0) {
                // A first element that is not an object gives the label without any condition
                // suffix.
                val c = arr.optJSONObject(0) ?: return "$INDEX_FILE_NAME · $n trials"
                val s = c.optString("surfaceNote", UNSPECIFIED).ifBlank { UNSPECIFIED }
                val l = c.optString("lightingNote", UNSPECIFIED).ifBlank { UNSPECIFIED }
                val count = c.optInt("trialCount", 0)
                val target = c.optInt("targetTrials", TARGET_TRIALS_PER_CONDITION)
                " · $s/$l $count/$target"
            } else {
                ""
            }
            "$INDEX_FILE_NAME · $n trials$suffix"
        } catch (_: Exception) {
            null
        }
    }

    // Trial index helpers: export progress hints, preset-matrix readiness, the court-day TSV
    // export and the choice of the next surface and lighting condition to trial.
    private const val SURFACE_LIGHTING_SEPARATOR = " / "
    /** Default number of condition lines in the export hint. */
    private const val DEFAULT_MAX_CONDITION_LINES = 2

    /**
     * Plain-text export hint: overall count row plus up to [maxConditionLines] condition lines.
     * The current surface/lighting condition sorts first when it has a line; the other rows keep
     * [conditionProgressLines] order. Returns null for missing/blank/invalid JSON or no trials.
     */
    fun exportProgressHint(
        indexJson: String?,
        surfaceNote: String? = null,
        lightingNote: String? = null,
        maxConditionLines: Int = DEFAULT_MAX_CONDITION_LINES,
    ): String? {
        // The trimmed copy is used only for the emptiness check and the trialCount read.
        // conditionProgressLines reparses the original string.
        val raw = indexJson?.trim()
        if (raw.isNullOrEmpty()) return null
        return try {
            val root = JSONObject(raw)
            val total = root.optInt("trialCount", 0)
            if (total <= 0) return null

            // The file name here is a literal, separate from INDEX_FILE_NAME.
            val header = "Session index: $total trials (trial_index.json)"

            val conditionRows = conditionProgressLines(indexJson).toMutableList()
            // With trials but no conditionCounts rows, the hint is the header line alone.
            if (conditionRows.isEmpty()) return header

            // The current notes are normalized the same way stored notes are, so null or blank
            // current notes match the "unspecified / unspecified:" row.
            val currentSurface = normalizeConditionNote(surfaceNote)
            val currentLighting = normalizeConditionNote(lightingNote)
            // The trailing colon keeps a current lighting of "dusk" from matching a stored row
            // "grass / dusky: ...", because the prefix must end exactly where the stored label
            // ends.
            val currentPrefix = "$currentSurface$SURFACE_LIGHTING_SEPARATOR$currentLighting:"

            val orderedConditions = buildList {
                // Only the first matching row moves to the front. The rest keep their stored,
                // sorted order behind it.
                val currentIdx = conditionRows.indexOfFirst { it.startsWith(currentPrefix) }
                if (currentIdx >= 0) add(conditionRows.removeAt(currentIdx))
                addAll(conditionRows)
            }

            val lines = buildList {
                add(header)
                // A negative maxConditionLines is clamped to zero and leaves only the header.
                // Example: four rows, max 2, current row third: header, current row, then the
                // first stored row.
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
        targetPerCondition: Int = TARGET_TRIALS_PER_CONDITION,
    ): PresetMatrixReadiness {
        // Presets are trimmed and blank entries dropped before counting cells. Example: 3 surfaces
        // and 2 lightings give 6 cells. Duplicate names in a list count as separate cells.
        val surfaceList = surfaces.map { it.trim() }.filter { it.isNotEmpty() }
        val lightingList = lightings.map { it.trim() }.filter { it.isNotEmpty() }
        val totalPresets = surfaceList.size * lightingList.size
        // The reported trial count is the index's declared total, independent of whether those
        // trials fall on preset cells.
        val totalTrials = overallTrialCount(indexJson)
        // With no usable presets, everything is zero so matrixReadinessHint returns null instead
        // of printing "0/0".
        if (totalPresets == 0) {
            return PresetMatrixReadiness(
                completeCount = 0,
                totalPresets = 0,
                remainingCount = 0,
                targetTrials = targetPerCondition,
                trialCount = totalTrials,
            )
        }

        // The lookup is an exact, case-sensitive match between trimmed preset names and stored
        // notes. A preset "Grass" does not collect trials logged as "grass".
        val counts = conditionCountMap(indexJson)
        var complete = 0
        for (surface in surfaceList) {
            for (lighting in lightingList) {
                val acc = counts[Pair(surface, lighting)]
                val n = acc?.trialCount ?: 0
                // Pairs never trialled count as zero. A cell is complete once its count reaches
                // the target, with equality counting as complete.
                if (n >= targetPerCondition) complete++
            }
        }
        return PresetMatrixReadiness(
            completeCount = complete,
            totalPresets = totalPresets,
            remainingCount = (totalPresets - complete).coerceAtLeast(0),
            targetTrials = targetPerCondition,
            trialCount = totalTrials,
        )
    }

    /** Plain-text matrix readiness line for reports, or null when there are no preset pairs. */
    fun matrixReadinessHint(readiness: PresetMatrixReadiness): String? {
        // Example: 4 of 6 cells done with target 10 gives "Preset matrix: 4/6 at ≥10 · 2 left".
        // With none left the line switches to the "complete" wording.
        if (readiness.totalPresets == 0) return null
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
        // Column order here must match the order cells are added below. Adding or moving a column
        // means changing both lists in the same way.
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
        // Blank input returns just the header, with no trailing newline.
        if (raw.isNullOrEmpty()) return header
        return try {
            val root = JSONObject(raw)
            // With no "trials" array the sheet is header-only. Unlike the summary readers, there
            // is no fallback to stored summary blocks.
            val trials = root.optJSONArray("trials") ?: return header
            val lines = mutableListOf(header)
            for (i in 0 until trials.length()) {
                // Entries that are not objects produce no row at all, so row count can be less
                // than the array length.
                val t = trials.optJSONObject(i) ?: continue
                val cells = buildList {
                    add(toCourtDayTsvCell(t, "trialId"))
                    // The explicit null check makes a JSON-null model an empty cell instead of
                    // text produced from the null value.
                    add(sanitizeTsvCell(if (!t.has("deviceModel") || t.isNull("deviceModel")) "" else t.optString("deviceModel", "")))
                    add(toCourtDayTsvCell(t, "arMetres"))
                    add(toCourtDayTsvCell(t, "tapeMetres"))
                    add(toCourtDayTsvCell(t, "absErrorMetres"))
                    // withinPassBar stays empty when missing or null, so an untaped trial is
                    // distinguishable from a false verdict.
                    add(toCourtDayTsvBoolCell(t, "withinPassBar"))
                    add(sanitizeTsvCell(if (!t.has("surfaceNote") || t.isNull("surfaceNote")) "" else t.optString("surfaceNote", "")))
                    add(sanitizeTsvCell(if (!t.has("lightingNote") || t.isNull("lightingNote")) "" else t.optString("lightingNote", "")))
                    add(sanitizeTsvCell(if (!t.has("setbackNote") || t.isNull("setbackNote")) "" else t.optString("setbackNote", "")))
                    add(sanitizeTsvCell(if (!t.has("lineTouchThresholdPreset") || t.isNull("lineTouchThresholdPreset")) "" else t.optString("lineTouchThresholdPreset", "")))
                    add(sanitizeTsvCell(if (!t.has("lineTouchNearStatus") || t.isNull("lineTouchNearStatus")) "" else t.optString("lineTouchNearStatus", "")))
                    // Unlike withinPassBar, a missing videoCaptured becomes "false". This column
                    // uses the raw flag and does not apply the videoPath check that
                    // isHonestlyVideoCaptured adds.
                    add(if (t.has("videoCaptured") && !t.isNull("videoCaptured")) t.optBoolean("videoCaptured", false).toString() else "false")
                    // Burned-in only counts when a burned overlay path is present.
                    val burnedPath = if (t.has("overlayBurnedPath") && !t.isNull("overlayBurnedPath")) t.optString("overlayBurnedPath", "").trim() else ""
                    val overlayBurnedIn = t.optBoolean("overlayBurnedIn", false) && burnedPath.isNotEmpty()
                    // The same path-plus-flag rule as isHonestlyBurnedIn, so this column agrees
                    // with the burned-in count in burnSummary.
                    add(overlayBurnedIn.toString())
                    add(sanitizeTsvCell(if (!t.has("overlayBurnedPath") || t.isNull("overlayBurnedPath")) "" else t.optString("overlayBurnedPath", "")))
                    add(sanitizeTsvCell(if (!t.has("overlayStillPath") || t.isNull("overlayStillPath")) "" else t.optString("overlayStillPath", "")))
                    add(sanitizeTsvCell(if (!t.has("overlayBakePath") || t.isNull("overlayBakePath")) "" else t.optString("overlayBakePath", "")))
                    // Negative or non-numeric tracking counters are written as 0, matching how
                    // buildTrackingLossSummary clamps them.
                    add(t.optInt("trackingLossRemeasureCount", 0).coerceAtLeast(0).toString())
                    add(t.optInt("trackingLossRecoveredCount", 0).coerceAtLeast(0).toString())
                    add(sanitizeTsvCell(if (!t.has("endOnParkPoseKind") || t.isNull("endOnParkPoseKind")) "" else t.optString("endOnParkPoseKind", "")))
                    add(sanitizeTsvCell(if (!t.has("endOnParkNearEnd") || t.isNull("endOnParkNearEnd")) "" else t.optString("endOnParkNearEnd", "")))
                    // Numeric fields go through toCourtDayTsvCell, which prints the stored JSON
                    // value's text, so a long epoch stays in full rather than being reformatted.
                    add(toCourtDayTsvCell(t, "parkRecordingDurationMs"))
                    add(toCourtDayTsvCell(t, "videoByteLength"))
                    add(toCourtDayTsvCell(t, "exportedAtEpochMs"))
                    add(toCourtDayTsvCell(t, "appVersion"))
                    // A missing, null or blank label falls back to "App-Measured", the label
                    // appendRow writes at the index top level.
                    add(toCourtDayTsvCell(t, "label").ifBlank { "App-Measured" })
                }
                lines.add(cells.joinToString("\t"))
            }
            // Rows are joined with "\n" and no trailing newline follows the last row.
            lines.joinToString("\n")
        } catch (_: Exception) {
            // A failure anywhere discards all built rows and returns just the header.
            header
        }
    }

    /**
     * Uses the raw value's toString, so a nested object or array lands in the cell as its JSON
     * text, with tabs and line breaks replaced.
     */
    private fun toCourtDayTsvCell(t: JSONObject, key: String): String {
        if (!t.has(key) || t.isNull(key)) return ""
        val raw = t.opt(key)?.toString().orEmpty()
        return sanitizeTsvCell(raw)
    }

    /**
     * Missing or null gives an empty cell. Otherwise optBoolean yields "true" or "false", and
     * values that are not booleans become "false".
     */
    private fun toCourtDayTsvBoolCell(t: JSONObject, key: String): String {
        if (!t.has(key) || t.isNull(key)) return ""
        return t.optBoolean(key, false).toString()
    }

    /**
     * Tabs and line breaks become spaces so each trial stays on one line and every row keeps the
     * same column count. Example: "a\tb\nc" becomes "a b c". No quoting or other escaping is done.
     */
    private fun sanitizeTsvCell(raw: String): String =
        raw
            .replace("\t", " ")
            .replace("\r", " ")
            .replace("\n", " ")

    /**
     * A declared trialCount of zero or more wins even if it disagrees with the array length. Only
     * a missing or negative declaration falls back to counting "trials". Unparsable input counts
     * as 0.
     */
    private fun overallTrialCount(indexJson: String?): Int {
        val raw = indexJson?.trim()
        if (raw.isNullOrEmpty()) return 0
        return try {
            val root = JSONObject(raw)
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
        targetPerCondition: Int = TARGET_TRIALS_PER_CONDITION,
    ): NextConditionSuggestion? {
        // When either preset list is empty after trimming, the only candidate is the
        // ("unspecified", "unspecified") pair. If that pair already reached the target, the loop
        // skips it and the result is null.
        val counts = conditionCountMap(indexJson)
        val surfaceList = surfaces.map { it.trim() }.filter { it.isNotEmpty() }
        val lightingList = lightings.map { it.trim() }.filter { it.isNotEmpty() }
        val pairs =
            when {
                surfaceList.isNotEmpty() && lightingList.isNotEmpty() ->
                    surfaceList.flatMap { s -> lightingList.map { l -> Pair(s, l) } }
                else -> {
                    // The filter keeps only the all-unspecified key that is still below target, so
                    // this list has at most one element.
                    val unfinished =
                        counts.keys
                            .filter { (s, l) ->
                                s == "unspecified" && l == "unspecified" &&
                                    (counts[Pair(s, l)]?.trialCount ?: 0) < targetPerCondition
                            }
                    if (unfinished.isNotEmpty()) {
                        unfinished
                    } else {
                        listOf(Pair("unspecified", "unspecified"))
                    }
                }
            }
        if (pairs.isEmpty()) return null

        var best: NextConditionSuggestion? = null
        for ((surface, lighting) in pairs) {
            // A pair absent from the index gets a zero accumulator, so never-run pairs beat any
            // pair with trials.
            val acc = counts[Pair(surface, lighting)] ?: ConditionAcc()
            // Pairs at or above target are never suggested. When every pair is full, best stays
            // null.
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
            // Fewest trials wins. On equal trials, fewer outside-pass-bar results wins, then the
            // smaller surface note in case-sensitive order. Only a strictly lower comparison
            // replaces best, so on a full tie the earlier pair in surface-then-lighting order
            // stays. Example: (grass, dusk) with 2 trials, 1 outside, against (clay, noon) with 2
            // trials, 0 outside: clay wins.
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

    /**
     * Example: a suggestion for clay/noon with 2 of 10 trials gives "Next: clay / noon (2/10)". A
     * null suggestion gives null.
     */
    fun nextConditionHint(suggestion: NextConditionSuggestion?): String? {
        if (suggestion == null) return null
        return "Next: ${suggestion.surfaceNote} / ${suggestion.lightingNote} " +
            "(${suggestion.trialCount}/${suggestion.targetTrials})"
    }

    /** Auto-advance toast parts in condition-then-line-touch order. */
    fun exportAutoAdvanceToastParts(
        condition: NextConditionSuggestion?,
        lineTouch: NextLineTouchPresetSuggestion?
    ): List<String> {
        // Yields zero, one or two parts, condition first. The caller decides how to join them.
        val parts = mutableListOf<String>()
        if (condition != null) {
            parts.add("next ${condition.surfaceNote} / ${condition.lightingNote}")
        }
        if (lineTouch != null) {
            parts.add("next line-touch ${lineTouch.thresholdPreset}")
        }
        return parts
    }

    /**
     * Line-touch near-status counts (hit / short / unsure / no foot / other) per threshold preset.
     */
    fun buildLineTouchPresetCounts(trials: List<JSONObject>): JSONArray {
        // The preset key uses noteFromTrial, so a missing preset groups under UNSPECIFIED. The
        // status check is case-insensitive, but only the exact words hit, short, unsure and nofoot
        // match. "no foot" with a space, a blank status or anything else counts as other.
        val byPreset = linkedMapOf<String, LineTouchPresetAcc>()
        for (trial in trials) {
            val preset = noteFromTrial(trial, "lineTouchThresholdPreset")
            val acc = byPreset.getOrPut(preset) { LineTouchPresetAcc() }
            acc.trialCount++
            when (trial.optString("lineTouchNearStatus", "").trim().lowercase()) {
                "hit" -> acc.hitCount++
                "short" -> acc.shortCount++
                "unsure" -> acc.unsureCount++
                "nofoot" -> acc.noFootCount++
                else -> acc.otherCount++
            }
        }
        // Named presets are matched case-sensitively. A preset stored as "tight" falls into the
        // alphabetical group. Example: keys {unspecified, Loose, Tight, custom} sort as Tight,
        // Loose, custom, unspecified.
        val namedOrder = listOf("Tight", "Default", "Loose")
        // Named presets first in their fixed order, then any others alphabetically.
        val sortedKeys = byPreset.keys.sortedWith { a, b ->
            val ia = namedOrder.indexOf(a)
            // indexOf returns -1 for names outside namedOrder, and that -1 selects which
            // comparison branch below applies.
            val ib = namedOrder.indexOf(b)
            when {
                ia >= 0 && ib >= 0 -> ia.compareTo(ib)
                ia >= 0 -> -1
                ib >= 0 -> 1
                else -> a.compareTo(b, ignoreCase = true)
            }
        }
        val out = JSONArray()
        for (preset in sortedKeys) {
            val acc = byPreset.getValue(preset)
            out.put(
                JSONObject().apply {
                    put("thresholdPreset", preset)
                    put("trialCount", acc.trialCount)
                    put("hitCount", acc.hitCount)
                    put("shortCount", acc.shortCount)
                    put("unsureCount", acc.unsureCount)
                    put("noFootCount", acc.noFootCount)
                    put("otherCount", acc.otherCount)
                    // Each row carries the line-touch target, so the stored block stands on its
                    // own when read back.
                    put("targetTrials", TARGET_LINE_TOUCH_TRIALS_PER_PRESET)
                }
            )
        }
        return out
    }

    /**
     * Line-touch counts per threshold preset from index JSON.
     * Prefers the per-trial "trials" array; falls back to prebuilt "lineTouchPresetCounts",
     * whose labels pass through [normalizeConditionNote].
     */
    private fun lineTouchPresetCountMap(indexJson: String?): Map<String, LineTouchPresetAcc> {
        // Returns an empty map for blank or unparsable JSON. A present "trials" array is used even
        // when empty, and the stored counts are then ignored.
        val map = linkedMapOf<String, LineTouchPresetAcc>()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return map
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("trials")
            if (arr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    if (item != null) trials.add(item)
                }
                for (trial in trials) {
                    val preset = noteFromTrial(trial, "lineTouchThresholdPreset")
                    val acc = map.getOrPut(preset) { LineTouchPresetAcc() }
                    // This classification must stay identical to buildLineTouchPresetCounts, so
                    // recomputed counts match the stored block.
                    acc.trialCount += 1
                    when (trial.optString("lineTouchNearStatus", "").trim().lowercase()) {
                        "hit" -> acc.hitCount += 1
                        "short" -> acc.shortCount += 1
                        "unsure" -> acc.unsureCount += 1
                        "nofoot" -> acc.noFootCount += 1
                        else -> acc.otherCount += 1
                    }
                }
            } else {
                // Stored rows are read unclamped. Rows whose labels normalize to the same key
                // overwrite each other, and the last one wins.
                val counts = root.optJSONArray("lineTouchPresetCounts")
                if (counts != null) {
                    for (i in 0 until counts.length()) {
                        val row = counts.optJSONObject(i) ?: continue
                        val preset = normalizeConditionNote(row.optString("thresholdPreset", ""))
                        map[preset] = LineTouchPresetAcc(
                            trialCount = row.optInt("trialCount", 0),
                            hitCount = row.optInt("hitCount", 0),
                            shortCount = row.optInt("shortCount", 0),
                            unsureCount = row.optInt("unsureCount", 0),
                            noFootCount = row.optInt("noFootCount", 0),
                            otherCount = row.optInt("otherCount", 0)
                        )
                    }
                }
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** Next line-touch threshold preset to run (fewest trials below [target] first; ties go to the earlier preset). */
    fun suggestNextLineTouchPreset(
        indexJson: String?,
        presets: List<String> = listOf(
            OptionALineTouch.ThresholdPreset.Tight.label,
            OptionALineTouch.ThresholdPreset.Default.label,
            OptionALineTouch.ThresholdPreset.Loose.label
        ),
        target: Int = TARGET_LINE_TOUCH_TRIALS_PER_PRESET
    ): NextLineTouchPresetSuggestion? {
        // Blank preset names are dropped. If none remain, nothing can be suggested and null is
        // returned.
        val clean = presets.map { it.trim() }.filter { it.isNotEmpty() }
        if (clean.isEmpty()) return null
        val counts = lineTouchPresetCountMap(indexJson)

        // The preset lookup is case-insensitive and takes the first matching key in map order. If
        // the map holds both "Tight" and "tight", only the first-seen one counts.
        fun countFor(label: String): Int {
            val hit = counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }
            return hit?.value?.trialCount ?: 0
        }

        var best: NextLineTouchPresetSuggestion? = null
        for ((index, label) in clean.withIndex()) {
            val n = countFor(label)
            // Presets already at or above the target are never candidates. If all reached it, the
            // result is null.
            if (n < target) {
                val candidate = NextLineTouchPresetSuggestion(label, n, target)
                val current = best
                // A strictly lower count replaces best. On equal counts the index check keeps the
                // preset listed earlier. Example: Tight 4, Default 2, Loose 2 gives Default.
                if (current == null || candidate.trialCount < current.trialCount) {
                    best = candidate
                } else if (candidate.trialCount == current.trialCount) {
                    val bestIdx = clean.indexOfFirst { it.equals(current.thresholdPreset, ignoreCase = true) }
                    if (index < bestIdx) best = candidate
                }
            }
        }
        return best
    }

    /**
     * Example: "Next line-touch: Loose (3/10)". A null suggestion gives null.
     */
    fun nextLineTouchPresetHint(suggestion: NextLineTouchPresetSuggestion?): String? {
        if (suggestion == null) return null
        return "Next line-touch: ${suggestion.thresholdPreset} " +
            "(${suggestion.trialCount}/${suggestion.targetTrials})"
    }

    /**
     * Every trial that does not pass isHonestlyBurnedIn counts as failed or skipped, so the two
     * counts sum to trialCount.
     */
    fun buildBurnSummary(trials: List<JSONObject>): BurnSummary {
        val burnedInCount = trials.count { isHonestlyBurnedIn(it) }
        val total = trials.size
        return BurnSummary(
            burnedInCount = burnedInCount,
            burnFailedOrSkippedCount = (total - burnedInCount).coerceAtLeast(0),
            trialCount = total
        )
    }

    /**
     * Both parts are needed: a non-blank burned path and a true overlayBurnedIn. Example: flag
     * true with path "  " is false, and a real path with the flag missing is also false.
     */
    fun isHonestlyBurnedIn(trial: JSONObject): Boolean {
        val path = if (trial.has("overlayBurnedPath") && !trial.isNull("overlayBurnedPath")) {
            trial.optString("overlayBurnedPath", "").trim()
        } else {
            ""
        }
        if (path.isEmpty()) return false
        return trial.optBoolean("overlayBurnedIn", false)
    }

    /** Burn-in export counts — [JSONObject.NULL] paths and skips count as not burned in. */
    fun burnSummary(indexJson: String?): BurnSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return BurnSummary(0, 0, 0)
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("trials")
            if (arr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    if (item != null) trials.add(item)
                }
                buildBurnSummary(trials)
            } else {
                root.optJSONObject("burnSummary")?.let { summary ->
                    BurnSummary(
                        burnedInCount = summary.optInt("burnedInCount", 0),
                        burnFailedOrSkippedCount = summary.optInt("burnFailedOrSkippedCount", 0),
                        trialCount = summary.optInt("trialCount", 0)
                    )
                } ?: BurnSummary(0, 0, 0)
            }
        } catch (_: Exception) {
            BurnSummary(0, 0, 0)
        }
    }

    /**
     * Example: 3 of 5 trials burned in gives "Burn-in: 3/5 succeeded". Null when there are no
     * trials.
     */
    fun burnSummaryHint(indexJson: String?): String? {
        val summary = burnSummary(indexJson)
        if (summary.trialCount <= 0) return null
        return "Burn-in: ${summary.burnedInCount}/${summary.trialCount} succeeded"
    }

    fun buildVideoCaptureSummary(trials: List<JSONObject>): VideoCaptureSummary {
        val capturedCount = trials.count { isHonestlyVideoCaptured(it) }
        val total = trials.size
        return VideoCaptureSummary(
            capturedCount = capturedCount,
            missedOrSkippedCount = (total - capturedCount).coerceAtLeast(0),
            trialCount = total
        )
    }

    /**
     * Requires both a non-blank videoPath and a true videoCaptured. A trial with the flag set but
     * no path counts as missed or skipped.
     */
    fun isHonestlyVideoCaptured(trial: JSONObject): Boolean {
        if (trial.has("videoPath") && !trial.isNull("videoPath")) {
            val path = trial.optString("videoPath", "").trim()
            if (path.isEmpty()) return false
        } else {
            return false
        }
        return trial.optBoolean("videoCaptured", false)
    }

    /**
     * Same shape as burnSummary: recompute from "trials" when present, else read the stored
     * videoCaptureSummary block unclamped, else zeros.
     */
    fun videoCaptureSummary(indexJson: String?): VideoCaptureSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return VideoCaptureSummary(0, 0, 0)
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("trials")
            if (arr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    if (item != null) trials.add(item)
                }
                buildVideoCaptureSummary(trials)
            } else {
                root.optJSONObject("videoCaptureSummary")?.let { summary ->
                    VideoCaptureSummary(
                        capturedCount = summary.optInt("capturedCount", 0),
                        missedOrSkippedCount = summary.optInt("missedOrSkippedCount", 0),
                        trialCount = summary.optInt("trialCount", 0)
                    )
                } ?: VideoCaptureSummary(0, 0, 0)
            }
        } catch (_: Exception) {
            VideoCaptureSummary(0, 0, 0)
        }
    }

    /**
     * Example: "Park video: 4/6 captured". Null when there are no trials.
     */
    fun videoCaptureSummaryHint(indexJson: String?): String? {
        val summary = videoCaptureSummary(indexJson)
        if (summary.trialCount <= 0) return null
        return "Park video: ${summary.capturedCount}/${summary.trialCount} captured"
    }

    /**
     * Each trial's counters are clamped at zero before summing. Only a positive remeasure count
     * marks a trial, so recoveries alone do not. Example: (2, 1), (0, 3), (-1, 0) give 2 events, 4
     * recovered, 1 trial with remeasure, 3 trials.
     */
    fun buildTrackingLossSummary(trials: List<JSONObject>): TrackingLossSummary {
        var remasureEventCount = 0
        var recoveredEventCount = 0
        var trialsWithRemeasureCount = 0
        for (trial in trials) {
            val remeasure = trial.optInt("trackingLossRemeasureCount", 0).coerceAtLeast(0)
            val recovered = trial.optInt("trackingLossRecoveredCount", 0).coerceAtLeast(0)
            remasureEventCount += remeasure
            recoveredEventCount += recovered
            if (remeasure > 0) trialsWithRemeasureCount += 1
        }
        return TrackingLossSummary(
            remasureEventCount = remasureEventCount,
            recoveredEventCount = recoveredEventCount,
            trialsWithRemeasureCount = trialsWithRemeasureCount,
            trialCount = trials.size
        )
    }

    /**
     * Tracking-loss export summary from index JSON.
     * Prefers per-trial counters from "trials"; falls back to the prebuilt "trackingLossSummary" object.
     */
    fun trackingLossSummary(indexJson: String?): TrackingLossSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return TrackingLossSummary(0, 0, 0, 0)
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("trials")
            if (arr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    if (item != null) trials.add(item)
                }
                buildTrackingLossSummary(trials)
            } else {
                // Unlike the burn and video readers, stored tracking-loss counts are clamped at
                // zero.
                root.optJSONObject("trackingLossSummary")?.let { summary ->
                    TrackingLossSummary(
                        remasureEventCount = summary.optInt("remasureEventCount", 0).coerceAtLeast(0),
                        recoveredEventCount = summary.optInt("recoveredEventCount", 0).coerceAtLeast(0),
                        trialsWithRemeasureCount = summary.optInt("trialsWithRemeasureCount", 0).coerceAtLeast(0),
                        trialCount = summary.optInt("trialCount", 0).coerceAtLeast(0)
                    )
                } ?: TrackingLossSummary(0, 0, 0, 0)
            }
        } catch (_: Exception) {
            TrackingLossSummary(0, 0, 0, 0)
        }
    }

    /**
     * Null when there are no trials. The shorter "0 events" wording appears only when both event
     * totals are zero.
     */
    fun trackingLossSummaryHint(indexJson: String?): String? {
        val summary = trackingLossSummary(indexJson)
        if (summary.trialCount <= 0) return null
        if (summary.remasureEventCount == 0 && summary.recoveredEventCount == 0) {
            return "Tracking loss: 0 events across ${summary.trialCount} trials"
        }
        return "Tracking loss: ${summary.remasureEventCount} remasures / " +
            "${summary.recoveredEventCount} recovered across ${summary.trialCount} trials"
    }

    /**
     * Untaped trials, those with missing or null withinPassBar, go to noTapeCount. So noTapeCount
     * plus trialsWithTapeCount always equals trialCount.
     */
    fun buildPassBarSummary(trials: List<JSONObject>): PassBarSummary {
        var withinCount = 0
        var outsideCount = 0
        var skippedCount = 0
        val errors = ArrayList<Double>()
        for (trial in trials) {
            if (trial.has("withinPassBar") && !trial.isNull("withinPassBar")) {
                if (trial.optBoolean("withinPassBar", false)) withinCount++ else outsideCount++
            } else {
                skippedCount++
            }
            // Error statistics are collected independently of the verdict: a trial with
            // absErrorMetres but no withinPassBar still enters the mean. optDouble yields NaN for
            // text that is not a number, so such values drop out.
            if (trial.has("absErrorMetres") && !trial.isNull("absErrorMetres")) {
                val err = trial.optDouble("absErrorMetres", Double.NaN)
                if (!err.isNaN() && !err.isInfinite()) errors.add(err)
            }
        }
        // Example: errors 0.1 and 0.3 give mean 0.2 and max 0.3. With no finite errors both are
        // null.
        return PassBarSummary(
            withinPassBarCount = withinCount,
            outsidePassBarCount = outsideCount,
            noTapeCount = skippedCount,
            trialsWithTapeCount = withinCount + outsideCount,
            meanAbsErrorMetres = if (errors.isEmpty()) null else errors.sum() / errors.size,
            maxAbsErrorMetres = if (errors.isEmpty()) null else errors.maxOrNull(),
            passBarMetres = OptionAMath.DEFAULT_MAX_ABS_ERROR_M,
            trialCount = trials.size
        )
    }

    /**
     * Rebuilds the pass-bar summary from the `trials` array, or from a stored
     * `passBarSummary` object when no trials are present.
     */
    fun passBarSummary(indexJson: String?): PassBarSummary {
        val empty = PassBarSummary(
            withinPassBarCount = 0,
            outsidePassBarCount = 0,
            noTapeCount = 0,
            trialsWithTapeCount = 0,
            meanAbsErrorMetres = null,
            maxAbsErrorMetres = null,
            passBarMetres = OptionAMath.DEFAULT_MAX_ABS_ERROR_M,
            trialCount = 0,
        )
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        try {
            val root = JSONObject(raw)
            val trials = root.optJSONArray("trials")
            if (trials != null) {
                val list = ArrayList<JSONObject>()
                for (i in 0 until trials.length()) {
                    val t = trials.optJSONObject(i) ?: continue
                    list.add(t)
                }
                return buildPassBarSummary(list)
            }
            val sum = root.optJSONObject("passBarSummary")
            if (sum != null) {
                return PassBarSummary(
                    withinPassBarCount = sum.optInt("withinPassBarCount", 0).coerceAtLeast(0),
                    outsidePassBarCount = sum.optInt("outsidePassBarCount", 0).coerceAtLeast(0),
                    noTapeCount = sum.optInt("noTapeCount", 0).coerceAtLeast(0),
                    trialsWithTapeCount = sum.optInt("trialsWithTapeCount", 0).coerceAtLeast(0),
                    meanAbsErrorMetres = optNullableDouble(sum, "meanAbsErrorMetres"),
                    maxAbsErrorMetres = optNullableDouble(sum, "maxAbsErrorMetres"),
                    passBarMetres = sum.optDouble("passBarMetres", OptionAMath.DEFAULT_MAX_ABS_ERROR_M),
                    trialCount = sum.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (e: Exception) {
            // fall through
        }
        return empty
    }

    /**
     * Missing, null, non-numeric or non-finite values all read back as null, so the summary never
     * carries NaN.
     */
    private fun optNullableDouble(o: JSONObject, key: String): Double? =
        if (!o.has(key) || o.isNull(key)) null else o.optDouble(key, Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }

    /** One-line pass-bar hint, or null when there are no trials. */
    fun passBarSummaryHint(indexJson: String?): String? {
        val s = passBarSummary(indexJson)
        if (s.trialCount <= 0) return null
        val bar = String.format(Locale.US, "%.2f", s.passBarMetres)
        // When no trial was taped, the hint reports only the untaped total and skips the mean.
        if (s.trialsWithTapeCount <= 0) {
            return "Pass bar: 0 taped of ${s.trialCount} trials"
        }
        // Example: 3 within, 4 taped, mean 0.123 gives "Pass bar: 3/4 within (≤<bar> m) · mean
        // |err| 0.12 m", where <bar> is the stored pass bar to two decimals.
        var line = "Pass bar: ${s.withinPassBarCount}/${s.trialsWithTapeCount} within (\u2264$bar m)"
        val mean = s.meanAbsErrorMetres
        if (mean != null) {
            line += " \u00b7 mean |err| ${String.format(Locale.US, "%.2f", mean)} m"
        }
        return line
    }

    /**
     * Pose kinds match case-sensitively on the four exact names. Anything else, including blank,
     * missing or different casing, counts as unspecified, so the five counts sum to trialCount.
     */
    fun buildEndOnParkSummary(trials: List<JSONObject>): EndOnParkSummary {
        var endOn = 0
        var sideOn = 0
        var nearOof = 0
        var degenerate = 0
        var unspec = 0
        for (t in trials) {
            val k = if (t.has("endOnParkPoseKind") && !t.isNull("endOnParkPoseKind"))
                t.optString("endOnParkPoseKind", "").trim()
            else
                ""
            when (k) {
                "EndOnReady" -> endOn++
                "SideOn" -> sideOn++
                "NearOutOfFrame" -> nearOof++
                "Degenerate" -> degenerate++
                else -> unspec++
            }
        }
        return EndOnParkSummary(
            endOnReadyCount = endOn,
            sideOnCount = sideOn,
            nearOutOfFrameCount = nearOof,
            degenerateCount = degenerate,
            unspecifiedCount = unspec,
            trialCount = trials.size,
        )
    }

    /**
     * A trials array wins even when empty. Otherwise the stored block is read with counts clamped,
     * and parse errors give the zero summary.
     */
    fun endOnParkSummary(indexJson: String?): EndOnParkSummary {
        val empty = EndOnParkSummary(0, 0, 0, 0, 0, 0)
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        try {
            val root = JSONObject(raw)
            val trials = root.optJSONArray("trials")
            if (trials != null) {
                val list = ArrayList<JSONObject>()
                for (i in 0 until trials.length()) {
                    // The continue inside the argument skips entries that are not objects before
                    // add runs.
                    list.add(trials.optJSONObject(i) ?: continue)
                }
                return buildEndOnParkSummary(list)
            }
            val sum = root.optJSONObject("endOnParkSummary")
            if (sum != null) {
                return EndOnParkSummary(
                    endOnReadyCount = sum.optInt("endOnReadyCount", 0).coerceAtLeast(0),
                    sideOnCount = sum.optInt("sideOnCount", 0).coerceAtLeast(0),
                    nearOutOfFrameCount = sum.optInt("nearOutOfFrameCount", 0).coerceAtLeast(0),
                    degenerateCount = sum.optInt("degenerateCount", 0).coerceAtLeast(0),
                    unspecifiedCount = sum.optInt("unspecifiedCount", 0).coerceAtLeast(0),
                    trialCount = sum.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (e: Exception) {
        }
        return empty
    }

    fun endOnParkSummaryHint(indexJson: String?): String? {
        val s = endOnParkSummary(indexJson)
        if (s.trialCount <= 0) return null
        // Only end-on-ready and side-on counts appear. Near-out-of-frame, degenerate and
        // unspecified are left out of the text.
        return "End-on park: ${s.endOnReadyCount}/${s.trialCount} ready \u00b7 side-on ${s.sideOnCount}"
    }

    /**
     * Missing or null status becomes "" explicitly and counts as unspecified. Matching is
     * case-insensitive, so the five counts sum to trialCount.
     */
    fun buildLineTouchStatusSummary(trials: List<JSONObject>): LineTouchStatusSummary {
        var hit = 0
        var short = 0
        var unsure = 0
        var noFoot = 0
        var unspec = 0
        for (t in trials) {
            val s = if (t.has("lineTouchNearStatus") && !t.isNull("lineTouchNearStatus"))
                t.optString("lineTouchNearStatus", "").trim()
            else
                ""
            when (s.lowercase()) {
                "hit" -> hit++
                "short" -> short++
                "unsure" -> unsure++
                "nofoot" -> noFoot++
                else -> unspec++
            }
        }
        return LineTouchStatusSummary(
            hitCount = hit,
            shortCount = short,
            unsureCount = unsure,
            noFootCount = noFoot,
            unspecifiedCount = unspec,
            trialCount = trials.size,
        )
    }

    fun lineTouchStatusSummary(indexJson: String?): LineTouchStatusSummary {
        val empty = LineTouchStatusSummary(0, 0, 0, 0, 0, 0)
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        try {
            val root = JSONObject(raw)
            val trials = root.optJSONArray("trials")
            if (trials != null) {
                val list = ArrayList<JSONObject>()
                for (i in 0 until trials.length()) {
                    list.add(trials.optJSONObject(i) ?: continue)
                }
                return buildLineTouchStatusSummary(list)
            }
            val sum = root.optJSONObject("lineTouchStatusSummary")
            if (sum != null) {
                return LineTouchStatusSummary(
                    hitCount = sum.optInt("hitCount", 0).coerceAtLeast(0),
                    shortCount = sum.optInt("shortCount", 0).coerceAtLeast(0),
                    unsureCount = sum.optInt("unsureCount", 0).coerceAtLeast(0),
                    noFootCount = sum.optInt("noFootCount", 0).coerceAtLeast(0),
                    unspecifiedCount = sum.optInt("unspecifiedCount", 0).coerceAtLeast(0),
                    trialCount = sum.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (e: Exception) {
        }
        return empty
    }

    /**
     * Example: "Line-touch: 3 Hit · 1 Short · 0 Unsure · 1 NoFoot · 2 unspecified (7 trials)". The
     * unspecified part appears only when positive.
     */
    fun lineTouchStatusSummaryHint(indexJson: String?): String? {
        val s = lineTouchStatusSummary(indexJson)
        if (s.trialCount <= 0) return null
        var line = "Line-touch: ${s.hitCount} Hit \u00b7 ${s.shortCount} Short \u00b7 ${s.unsureCount} Unsure \u00b7 ${s.noFootCount} NoFoot"
        if (s.unspecifiedCount > 0) line += " \u00b7 ${s.unspecifiedCount} unspecified"
        line += " (${s.trialCount} trials)"
        return line
    }

    /**
     * Presets are pre-filled with zero, so hints list every preset even with no data. The default
     * target of 10 here is its own literal, not one of the constants above.
     */
    private fun emptySetbackSummary(
        presets: List<String> = OptionATrialSummary.SETBACK_PRESETS,
        targetTrials: Int = 10,
    ): SetbackSummary {
        val counts = LinkedHashMap<String, Int>()
        for (p in presets) counts[p] = 0
        return SetbackSummary(
            counts = counts,
            unspecifiedCount = 0,
            trialCount = 0,
            targetTrials = targetTrials,
        )
    }

    /**
     * A label matching a preset case-insensitively is counted under the preset's own casing.
     * Unknown labels keep their trimmed text exactly, so "far" and "Far" outside the presets
     * become two keys. Blank or missing notes go to unspecifiedCount.
     */
    fun buildSetbackSummary(
        trials: List<JSONObject>,
        presets: List<String> = OptionATrialSummary.SETBACK_PRESETS,
        targetTrials: Int = 10,
    ): SetbackSummary {
        val counts = LinkedHashMap<String, Int>()
        for (p in presets) counts[p] = 0
        var unspecified = 0
        for (t in trials) {
            val raw = if (t.has("setbackNote") && !t.isNull("setbackNote"))
                t.optString("setbackNote", "")
            else
                ""
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) {
                unspecified++
                continue
            }
            // Preset match case-insensitive; unknown non-empty labels still get a row.
            val matched = presets.firstOrNull { it.equals(trimmed, ignoreCase = true) }
            val label = matched ?: trimmed
            counts[label] = (counts[label] ?: 0) + 1
        }
        return SetbackSummary(
            counts = counts,
            unspecifiedCount = unspecified,
            trialCount = trials.size,
            targetTrials = targetTrials,
        )
    }

    /**
     * Recomputation uses the default presets and target. The stored-block path merges the stored
     * counts over zeroed presets, so stored keys override, and presets missing from the stored
     * block still appear as 0.
     */
    fun setbackSummary(indexJson: String?): SetbackSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return emptySetbackSummary()
        return try {
            val root = JSONObject(raw)
            val trials = root.optJSONArray("trials")
            if (trials != null) {
                val list = ArrayList<JSONObject>()
                for (i in 0 until trials.length()) {
                    list.add(trials.optJSONObject(i) ?: continue)
                }
                buildSetbackSummary(list)
            } else {
                val sum = root.optJSONObject("setbackSummary")
                if (sum != null) {
                    val counts = LinkedHashMap<String, Int>()
                    for (p in OptionATrialSummary.SETBACK_PRESETS) counts[p] = 0
                    val countsObj = sum.optJSONObject("counts")
                    if (countsObj != null) {
                        val keys = countsObj.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            counts[k] = countsObj.optInt(k, 0).coerceAtLeast(0)
                        }
                    }
                    SetbackSummary(
                        counts = counts,
                        unspecifiedCount = sum.optInt("unspecifiedCount", 0).coerceAtLeast(0),
                        trialCount = sum.optInt("trialCount", 0).coerceAtLeast(0),
                        targetTrials = sum.optInt("targetTrials", 10).coerceAtLeast(0),
                    )
                } else {
                    emptySetbackSummary()
                }
            }
        } catch (e: Exception) {
            emptySetbackSummary()
        }
    }

    /**
     * presetPairs looks presets up by exact key, which matches because buildSetbackSummary stores
     * matches under preset casing. otherCount adds up every key matching no preset
     * case-insensitively.
     */
    fun setbackSummaryHint(indexJson: String?): String? {
        val s = setbackSummary(indexJson)
        if (s.trialCount <= 0) return null
        val presets = OptionATrialSummary.SETBACK_PRESETS
        val target = s.targetTrials
        val presetPairs = presets.map { preset ->
            preset to (s.counts[preset] ?: 0)
        }
        val otherCount =
            s.counts.filterKeys { key -> presets.none { it.equals(key, ignoreCase = true) } }.values.sum()

        // Example, target 10 with two presets at 10 and 3: "Setback: A ✓ · B 3/10", then "· +2
        // other" and "· 1 unspecified" only when positive, and finally "(16 trials)".
        val allAtTarget = presetPairs.all { it.second >= target }
        val base = if (allAtTarget) {
            "Setback: all ≥$target (coverage ready)"
        } else {
            "Setback: " + presetPairs.joinToString(" · ") { (label, n) ->
                if (n >= target) "$label ✓" else "$label $n/$target"
            }
        }
        val withOther = if (otherCount > 0) "$base · +$otherCount other" else base
        val withUnspecified = if (s.unspecifiedCount > 0) {
            "$withOther · ${s.unspecifiedCount} unspecified"
        } else {
            withOther
        }
        return "$withUnspecified (${s.trialCount} trials)"
    }

    private fun emptyDeviceSummary(): DeviceSummary =
        DeviceSummary(
            counts = LinkedHashMap(),
            unknownCount = 0,
            trialCount = 0,
            distinctDeviceCount = 0,
        )

    /**
     * Blank models and "unknown" in any case go to unknownCount. Other names merge
     * case-insensitively under their first-seen casing. Example: "ModelA", "modela", "ModelB" give
     * {ModelA: 2, ModelB: 1}.
     */
    fun buildDeviceSummary(trials: List<JSONObject>): DeviceSummary {
        val rawCounts = LinkedHashMap<String, Int>()      // keyed by first-seen casing of the model name
        val displayByKey = LinkedHashMap<String, String>() // lowercase model name -> first-seen casing
        var unknown = 0
        for (t in trials) {
            val raw = if (t.has("deviceModel") && !t.isNull("deviceModel"))
                t.optString("deviceModel", "")
            else
                ""
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.equals("unknown", ignoreCase = true)) {
                unknown++
                continue
            }
            val key = trimmed.lowercase(Locale.ROOT)
            val display = displayByKey.getOrPut(key) { trimmed }
            rawCounts[display] = (rawCounts[display] ?: 0) + 1
        }
        // Ordered by count, descending, with ties broken by name ignoring case. This order is what
        // deviceSummaryHint shows, and what its top-six cut keeps.
        val ordered = rawCounts.entries
            .sortedWith { a, b ->
                val c = b.value.compareTo(a.value)
                if (c != 0) c else a.key.compareTo(b.key, ignoreCase = true)
            }
        val counts = LinkedHashMap<String, Int>()
        for (e in ordered) counts[e.key] = e.value
        return DeviceSummary(
            counts = counts,
            unknownCount = unknown,
            trialCount = trials.size,
            distinctDeviceCount = counts.size,
        )
    }

    // Readers that parse stored trial indexes and build device, app version and phase timing
    // summaries from them.
    fun deviceSummary(indexJson: String?): DeviceSummary {
        // For a present "trials" array the return inside let exits deviceSummary directly. The
        // stored-block path runs only when that array is absent.
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return emptyDeviceSummary()
        return try {
            val root = JSONObject(raw)
            root.optJSONArray("trials")?.let { arr ->
                val trials =
                    buildList {
                        for (i in 0 until arr.length()) {
                            val t = arr.optJSONObject(i) ?: continue
                            add(t)
                        }
                    }
                return buildDeviceSummary(trials)
            }
            // Stored counts are clamped and re-sorted by count, descending, then by case-sensitive
            // name, which can order ties differently from the builder. distinctDeviceCount falls
            // back to the number of stored keys.
            root.optJSONObject("deviceSummary")?.let { existing ->
                val counts =
                    buildMap {
                        existing.optJSONObject("counts")?.let { c ->
                            val keys = c.keys()
                            while (keys.hasNext()) {
                                val k = keys.next()
                                put(k, c.optInt(k, 0).coerceAtLeast(0))
                            }
                        }
                    }
                        .entries
                        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                        .associate { it.key to it.value }
                return DeviceSummary(
                    counts,
                    existing.optInt("unknownCount", 0).coerceAtLeast(0),
                    existing.optInt("trialCount", 0).coerceAtLeast(0),
                    existing.optInt("distinctDeviceCount", counts.size).coerceAtLeast(0),
                )
            }
            emptyDeviceSummary()
        } catch (_: Exception) {
            emptyDeviceSummary()
        }
    }

    /**
     * At most six models are named, then "+N more". Example: 8 models with 2 unknown gives six
     * entries, "· +2 more · 2 unknown".
     */
    fun deviceSummaryHint(indexJson: String?): String? {
        val summary = deviceSummary(indexJson)
        if (summary.trialCount <= 0) return null
        val entries = summary.counts.entries.toList()
        if (entries.isEmpty()) {
            return "Devices: ${summary.unknownCount} unknown (${summary.trialCount} trials)"
        }
        val top = entries.take(6)
        val more = (entries.size - top.size).coerceAtLeast(0)
        val body =
            buildString {
                append(top.joinToString(" · ") { e -> "${e.key} ${e.value}" })
                if (more > 0) append(" · +$more more")
                if (summary.unknownCount > 0) append(" · ${summary.unknownCount} unknown")
            }
        return "Devices: $body (${summary.trialCount} trials)"
    }

    private fun emptyAppVersionSummary(): AppVersionSummary =
        AppVersionSummary(emptyMap(), 0, 0, 0)

    /**
     * Only blank or missing versions count as unknown; unlike device models, the literal "unknown"
     * is kept as a version. Versions merge case-insensitively under first-seen casing, then sort
     * by count, descending, and then by case-sensitive key.
     */
    fun buildAppVersionSummary(trials: List<JSONObject>): AppVersionSummary {
        val counts = mutableMapOf<String, Int>()
        val casing = mutableMapOf<String, String>()
        var unknown = 0
        for (t in trials) {
            val raw = if (!t.has("appVersion") || t.isNull("appVersion")) "" else t.optString("appVersion", "")
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) {
                unknown++
                continue
            }
            val key = trimmed.lowercase()
            casing.getOrPut(key) { trimmed }
            counts[casing[key]!!] = (counts[casing[key]!!] ?: 0) + 1
        }
        val sorted =
            counts.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .associate { it.key to it.value }
        return AppVersionSummary(
            sorted,
            unknown,
            trials.size,
            sorted.size,
        )
    }

    /**
     * Same fallback order as deviceSummary: trials first, then the stored appVersionSummary block
     * with clamped counts, then the empty summary.
     */
    fun appVersionSummary(indexJson: String?): AppVersionSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return emptyAppVersionSummary()
        return try {
            val root = JSONObject(raw)
            root.optJSONArray("trials")?.let { arr ->
                val trials =
                    buildList {
                        for (i in 0 until arr.length()) {
                            val t = arr.optJSONObject(i) ?: continue
                            add(t)
                        }
                    }
                return buildAppVersionSummary(trials)
            }
            root.optJSONObject("appVersionSummary")?.let { existing ->
                val counts =
                    buildMap {
                        existing.optJSONObject("counts")?.let { c ->
                            val keys = c.keys()
                            while (keys.hasNext()) {
                                val k = keys.next()
                                put(k, c.optInt(k, 0).coerceAtLeast(0))
                            }
                        }
                    }
                        .entries
                        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                        .associate { it.key to it.value }
                return AppVersionSummary(
                    counts,
                    existing.optInt("unknownCount", 0).coerceAtLeast(0),
                    existing.optInt("trialCount", 0).coerceAtLeast(0),
                    existing.optInt("distinctVersionCount", counts.size).coerceAtLeast(0),
                )
            }
            emptyAppVersionSummary()
        } catch (_: Exception) {
            emptyAppVersionSummary()
        }
    }

    /**
     * Every key gets a "v" prefix as stored, so "1.2" shows as "v1.2". Listing is capped at six
     * entries like the device hint.
     */
    fun appVersionSummaryHint(indexJson: String?): String? {
        val summary = appVersionSummary(indexJson)
        if (summary.trialCount <= 0) return null
        val entries = summary.counts.entries.toList()
        if (entries.isEmpty()) {
            return "App versions: ${summary.unknownCount} unknown (${summary.trialCount} trials)"
        }
        val top = entries.take(6)
        val more = (entries.size - top.size).coerceAtLeast(0)
        val body =
            buildString {
                append(top.joinToString(" · ") { e -> "v${e.key} ${e.value}" })
                if (more > 0) append(" · +$more more")
                if (summary.unknownCount > 0) append(" · ${summary.unknownCount} unknown")
            }
        return "App versions: $body (${summary.trialCount} trials)"
    }

    private fun emptyPhaseTimingSummary(): PhaseTimingSummary =
        PhaseTimingSummary(emptyMap(), emptyMap(), 0, 0)

    /**
     * Keys that name an OptionAPhase entry come first in that enum's declaration order. Any other
     * keys follow in alphabetical order, so hints and stored maps use one stable phase order.
     */
    private fun orderedPhaseKeys(keys: Set<String>): List<String> {
        val ordered = OptionAPhase.entries.map { it.name }.filter { it in keys }
        val extra = keys.filter { it !in ordered }.sorted()
        return ordered + extra
    }

    /**
     * Averaging the two middle values in Double avoids Long overflow on the sum. kotlin.math.round
     * rounds ties to the even value: [1, 2] gives 2, and [2, 3] also gives 2. Callers must not
     * pass an empty list, because require throws.
     */
    private fun medianLong(values: List<Long>): Long {
        require(values.isNotEmpty())
        val sorted = values.sorted()
        val n = sorted.size
        return if (n % 2 == 1) {
            sorted[n / 2]
        } else {
            (round((sorted[n / 2 - 1].toDouble() + sorted[n / 2]) / 2.0)).toLong()
        }
    }

    /**
     * Phase values that are null, negative or not numbers are skipped, since optLong falls back to
     * -1. A trial counts as timed when at least one phase value is usable. Example: one phase with
     * 100, 200, 250 gives mean 183 and median 200.
     */
    fun buildPhaseTimingSummary(trials: List<JSONObject>): PhaseTimingSummary {
        val valuesByPhase = mutableMapOf<String, MutableList<Long>>()
        var withTimings = 0
        for (t in trials) {
            if (!t.has("phaseTimings") || t.isNull("phaseTimings")) continue
            val obj = t.optJSONObject("phaseTimings") ?: continue
            var any = false
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (obj.isNull(k)) continue
                val v = obj.optLong(k, -1L)
                if (v >= 0L) {
                    valuesByPhase.getOrPut(k) { mutableListOf() }.add(v)
                    any = true
                }
            }
            if (any) withTimings++
        }
        val ordered = orderedPhaseKeys(valuesByPhase.keys)
        val meanMsByPhase = mutableMapOf<String, Long>()
        val medianMsByPhase = mutableMapOf<String, Long>()
        for (phase in ordered) {
            val vals = valuesByPhase[phase].orEmpty()
            if (vals.isEmpty()) continue
            // The mean is rounded with round, which sends ties to the even value, so 150.5 would
            // give 150.
            val mean = round(vals.map { it.toDouble() }.average()).toLong()
            meanMsByPhase[phase] = mean
            medianMsByPhase[phase] = medianLong(vals)
        }
        return PhaseTimingSummary(
            meanMsByPhase,
            medianMsByPhase,
            withTimings,
            trials.size,
        )
    }

    fun phaseTimingSummary(indexJson: String?): PhaseTimingSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return emptyPhaseTimingSummary()
        return try {
            val root = JSONObject(raw)
            root.optJSONArray("trials")?.let { arr ->
                val trials =
                    buildList {
                        for (i in 0 until arr.length()) {
                            val t = arr.optJSONObject(i) ?: continue
                            add(t)
                        }
                    }
                return buildPhaseTimingSummary(trials)
            }
            root.optJSONObject("phaseTimingSummary")?.let { existing ->
                fun parseMap(field: String): Map<String, Long> {
                    val obj = existing.optJSONObject(field) ?: return emptyMap()
                    val rawMap =
                        buildMap {
                            val keys = obj.keys()
                            while (keys.hasNext()) {
                                val k = keys.next()
                                if (obj.isNull(k)) continue
                                val v = obj.optLong(k, -1L)
                                if (v >= 0L) put(k, v)
                            }
                        }
                    return orderedPhaseKeys(rawMap.keys).mapNotNull { k -> rawMap[k]?.let { k to it } }.toMap()
                }
                return PhaseTimingSummary(
                    parseMap("meanMsByPhase"),
                    parseMap("medianMsByPhase"),
                    existing.optInt("trialsWithTimingsCount", 0).coerceAtLeast(0),
                    existing.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
            emptyPhaseTimingSummary()
        } catch (_: Exception) {
            emptyPhaseTimingSummary()
        }
    }

    /**
     * At one second or more, the value is rounded to whole seconds with ties to even: 1500 gives
     * "2s", 2500 gives "2s", and 999 gives "999ms".
     */
    internal fun formatMs(ms: Long): String =
        if (ms >= 1000L) {
            "${(round(ms.toDouble() / 1000.0)).toLong()}s"
        } else {
            "${ms}ms"
        }

    /**
     * Lists the three phases with the largest mean, breaking ties by name, then "+N" for the rest.
     * With no phase means, only the "(timed/total trials)" footer follows the label.
     */
    fun phaseTimingSummaryHint(indexJson: String?): String? {
        val summary = phaseTimingSummary(indexJson)
        if (summary.trialCount <= 0) return null
        val footer = "(${summary.trialsWithTimingsCount}/${summary.trialCount} trials)"
        if (summary.meanMsByPhase.isEmpty()) {
            return "Phase timing: $footer"
        }
        val top =
            summary.meanMsByPhase.entries
                .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
                .take(3)
        val more = (summary.meanMsByPhase.size - top.size).coerceAtLeast(0)
        val body =
            buildString {
                append(top.joinToString(" · ") { e -> "${e.key} ${formatMs(e.value)}" })
                if (more > 0) append(" · +$more")
            }
        return "Phase timing: $body $footer"
    }

    private fun emptyParkDurationSummary(): ParkDurationSummary =
        ParkDurationSummary(null, null, 0, 0L, null, 0, 0)

    // Park-duration, overlay-still, session-span and AR-metres summaries, with their builders,
    // parsers and hint text.
    // ---------------------------------------------------------------------
    // Aggregate summary block builders
    // ---------------------------------------------------------------------

    /**
     * Aggregate per-trial [parkRecordingDurationMs] / [videoByteLength]
     * into session-level totals.
     *
     * Mean and median give complementary views of the recording duration:
     *
     *  - **Mean** is sensitive to a single long-tail trial.
     *  - **Median** is robust to that same long-tail trial.
     *
     * Byte lengths are summed into a session total and averaged into a
     * mean per video.
     *
     * Missing, null or negative fields are dropped silently; with no usable
     * values the means and median are `null` and the matching counts are 0.
     * [trialCount] always reports the *total* rows scanned so consumers can
     * tell "all trials lacked numbers" from "no trials at all".
     */
    fun buildParkDurationSummary(trials: List<JSONObject>): ParkDurationSummary {
        val durations = mutableListOf<Long>()
        val byteLengths = mutableListOf<Long>()
        for (trial in trials) {
            if (trial.has("parkRecordingDurationMs") && !trial.isNull("parkRecordingDurationMs")) {
                // A value that is not a number reads as -1 and is dropped, like negatives, so it
                // does not pull the mean down.
                val d = trial.optLong("parkRecordingDurationMs", -1L)
                if (d >= 0) durations.add(d)
            }
            if (trial.has("videoByteLength") && !trial.isNull("videoByteLength")) {
                val b = trial.optLong("videoByteLength", -1L)
                if (b >= 0) byteLengths.add(b)
            }
        }
        val mean = if (durations.isEmpty()) null
        else round(durations.map { it.toDouble() }.average()).toLong()
        val median = if (durations.isEmpty()) null
        else medianLong(durations)
        // The byte total is 0 when no trial has a usable length. meanVideoByteLength distinguishes
        // that case by being null.
        val totalBytes = byteLengths.sum()
        val meanBytes = if (byteLengths.isEmpty()) null
        else round(byteLengths.map { it.toDouble() }.average()).toLong()
        return ParkDurationSummary(
            meanParkRecordingDurationMs = mean,
            medianParkRecordingDurationMs = median,
            trialsWithDurationCount = durations.size,
            totalVideoBytes = totalBytes,
            meanVideoByteLength = meanBytes,
            trialsWithBytesCount = byteLengths.size,
            trialCount = trials.size,
        )
    }

    /**
     * Read the [ParkDurationSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `parkDurationSummary` block is read. Returns
     * the empty summary when the index is absent, malformed, or has neither.
     */
    fun parkDurationSummary(indexJson: String?): ParkDurationSummary {
        // Stored nullable fields go through parkOptNullableLong, so negative stored values read
        // back as null. The counts are clamped at zero.
        val empty = emptyParkDurationSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                buildParkDurationSummary(trials)
            } else {
                val o = root.optJSONObject("parkDurationSummary") ?: return empty
                ParkDurationSummary(
                    meanParkRecordingDurationMs = parkOptNullableLong(o, "meanParkRecordingDurationMs"),
                    medianParkRecordingDurationMs = parkOptNullableLong(o, "medianParkRecordingDurationMs"),
                    trialsWithDurationCount = o.optInt("trialsWithDurationCount", 0).coerceAtLeast(0),
                    totalVideoBytes = o.optLong("totalVideoBytes", 0L).coerceAtLeast(0L),
                    meanVideoByteLength = parkOptNullableLong(o, "meanVideoByteLength"),
                    trialsWithBytesCount = o.optInt("trialsWithBytesCount", 0).coerceAtLeast(0),
                    trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (_: Exception) {
            empty
        }
    }

    private fun parkOptNullableLong(o: JSONObject, key: String): Long? {
        if (!o.has(key) || o.isNull(key)) return null
        val v = o.optLong(key, -1L)
        return if (v >= 0) v else null
    }

    /**
     * Format a duration millisecond count as a seconds string rounded to
     * one decimal. Whole-second values drop the decimal, so a 4-second
     * trial renders as `4s` not `4.0s`; others render as e.g. `3.5s`.
     */
    private fun formatParkDurationSeconds(ms: Long): String {
        // ms / 100 is rounded to tenths of a second, with ties to even. Example: 3456 gives 35,
        // shown as "3.5s"; 4000 gives 40, shown as "4s"; 3950 gives 39.5, rounded to 40, shown as
        // "4s"; 3850 rounds to 38 and shows "3.8s".
        val dec = round(ms / 100.0) // one-decimal rounding
        val whole = dec / 10.0
        return if (dec % 10.0 == 0.0) {
            "${whole.toLong()}s"
        } else {
            val asDec = (round(whole * 10.0)).toLong()
            "${whole.toLong()}.${asDec % 10}s"
        }
    }

    /**
     * Render the UI hint string for the park-duration summary. Returns
     * `null` when there are no trials. Format scales with what's present:
     *
     *  - **Durations and bytes**:
     *    `Park duration: mean 4s · median 3.5s (5/5 with duration) · 1.5 MB total`
     *  - **Durations only**:
     *    `Park duration: mean 8s · median 8s (3/4 with duration)`
     *  - **Bytes only**:
     *    `Park duration: no duration on 5 trials · 1.5 MB total`
     *  - **Neither**:
     *    `Park duration: no duration on 5 trials`
     */
    fun parkDurationSummaryHint(indexJson: String?): String? {
        val s = parkDurationSummary(indexJson)
        if (s.trialCount <= 0) return null
        // Megabytes here are million-byte units rounded to one decimal. Example: 1,549,999 bytes
        // gives 15.49999, rounded to 15, so "1.5"; 2,000,000 gives "2.0", since whole values keep
        // a ".0".
        val mb = round(s.totalVideoBytes / 100_000.0) / 10.0
        val mbStr = if (mb % 1.0 == 0.0) "${mb.toLong()}.0" else "${mb.toLong()}.${(round(mb * 10.0).toLong() % 10)}"
        return when {
            s.trialsWithDurationCount == 0 -> {
                // The byte total is still shown when no durations are recorded.
                val byteSuffix = if (s.trialsWithBytesCount > 0) " · $mbStr MB total" else ""
                "Park duration: no duration on ${s.trialCount} trials$byteSuffix"
            }
            else -> {
                // If a stored block reports durations but a null mean or median, the zero fallback
                // renders that figure as "0s".
                val mean = formatParkDurationSeconds(s.meanParkRecordingDurationMs ?: 0L)
                val median = formatParkDurationSeconds(s.medianParkRecordingDurationMs ?: 0L)
                val withFraction = "(${s.trialsWithDurationCount}/${s.trialCount} with duration)"
                val byteSuffix = if (s.trialsWithBytesCount > 0) " · $mbStr MB total" else ""
                "Park duration: mean $mean · median $median $withFraction$byteSuffix"
            }
        }
    }

    /**
     * Treat a per-trial path field as "present" only when the key is set
     * (not absent / not JSON null) AND the trimmed string value is
     * non-empty, so a whitespace-only path does not count as a real
     * overlay sidecar.
     */
    fun hasNonBlankSidecarPath(trial: JSONObject, key: String): Boolean {
        if (!trial.has(key) || trial.isNull(key)) return false
        return trial.optString(key, "").trim().isNotEmpty()
    }

    /**
     * Aggregate per-trial [overlayStillPath] / [overlayBakePath] presence
     * into session-level overlay sidecar counts.
     *
     * [stillMissingCount] / [bakeMissingCount] are derived as
     * `total - present`, clamped at zero.
     */
    fun buildOverlayStillSummary(trials: List<JSONObject>): OverlayStillSummary {
        // A trial with both sidecars raises all three present counts. Example: 3 trials, still on
        // 2 and bake on 1 of those 2, give still 2/3, bake 1/3, both 1, with 1 still and 2 bake
        // missing.
        var stillCount = 0
        var bakeCount = 0
        var bothCount = 0
        for (trial in trials) {
            val hasStill = hasNonBlankSidecarPath(trial, "overlayStillPath")
            val hasBake = hasNonBlankSidecarPath(trial, "overlayBakePath")
            if (hasStill) stillCount++
            if (hasBake) bakeCount++
            if (hasStill && hasBake) bothCount++
        }
        val total = trials.size
        return OverlayStillSummary(
            stillPresentCount = stillCount,
            bakePresentCount = bakeCount,
            bothPresentCount = bothCount,
            stillMissingCount = (total - stillCount).coerceAtLeast(0),
            bakeMissingCount = (total - bakeCount).coerceAtLeast(0),
            trialCount = total,
        )
    }

    private fun emptyOverlayStillSummary(): OverlayStillSummary = OverlayStillSummary(
        stillPresentCount = 0,
        bakePresentCount = 0,
        bothPresentCount = 0,
        stillMissingCount = 0,
        bakeMissingCount = 0,
        trialCount = 0,
    )

    /**
     * Read the [OverlayStillSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `overlayStillSummary` block is read. Returns
     * the zero summary (`trialCount=0`) when the index is absent, malformed,
     * or has neither.
     */
    fun overlayStillSummary(indexJson: String?): OverlayStillSummary {
        // As with the other readers, a trials array is recomputed even when empty, and only its
        // absence allows the stored block to be read.
        val empty = emptyOverlayStillSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                buildOverlayStillSummary(trials)
            } else {
                val o = root.optJSONObject("overlayStillSummary") ?: return empty
                OverlayStillSummary(
                    stillPresentCount = o.optInt("stillPresentCount", 0).coerceAtLeast(0),
                    bakePresentCount = o.optInt("bakePresentCount", 0).coerceAtLeast(0),
                    bothPresentCount = o.optInt("bothPresentCount", 0).coerceAtLeast(0),
                    stillMissingCount = o.optInt("stillMissingCount", 0).coerceAtLeast(0),
                    bakeMissingCount = o.optInt("bakeMissingCount", 0).coerceAtLeast(0),
                    trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (_: Exception) {
            empty
        }
    }

    /**
     * Render the UI hint string for the overlay sidecar summary. Returns
     * `null` when there are no trials. Format scales across three states:
     *
     *  - **Both present** (every trial carries both stills):
     *    `Overlay sidecars: still 4/4 · bake 4/4 · both 4`
     *  - **Partial** (some trials lack one or both):
     *    `Overlay sidecars: still 2/3 · bake 1/3 · both 1`
     *  - **None present** (no per-trial overlay sidecars):
     *    `Overlay sidecars: none on 2 trials`
     */
    fun overlayStillSummaryHint(indexJson: String?): String? {
        val s = overlayStillSummary(indexJson)
        if (s.trialCount <= 0) return null
        // Once either count is positive, the full three-part line appears even if the other count
        // is zero.
        if (s.stillPresentCount == 0 && s.bakePresentCount == 0) {
            return "Overlay sidecars: none on ${s.trialCount} trials"
        }
        return "Overlay sidecars: still ${s.stillPresentCount}/${s.trialCount} " +
            "· bake ${s.bakePresentCount}/${s.trialCount} · both ${s.bothPresentCount}"
    }

    private fun emptySessionSpanSummary(): SessionSpanSummary = SessionSpanSummary(
        firstExportedAtEpochMs = null,
        lastExportedAtEpochMs = null,
        spanMs = null,
        meanInterTrialGapMs = null,
        medianInterTrialGapMs = null,
        trialsWithTimestampCount = 0,
        trialCount = 0,
    )

    /**
     * Aggregate per-trial [exportedAtEpochMs] into a session-level
     * wall-clock summary:
     *
     *  - **`first` / `last`**: earliest and latest export timestamps.
     *  - **`span`**: `last - first`; zero for a single timestamped trial.
     *  - **`mean` / `median gap`**: spacing between consecutive trials.
     *
     * When no trial carries a positive `exportedAtEpochMs`, every timestamp
     * field is null and the timestamp count is 0. With a single timestamped
     * trial the gaps are null because there's no pair to subtract. Trials
     * are not assumed to be in chronological order, so timestamps are
     * sorted before walking gaps.
     */
    fun buildSessionSpanSummary(trials: List<JSONObject>): SessionSpanSummary {
        // Keep only trials with a positive timestamp; missing, null and
        // non-positive values are skipped.
        val timestamps = mutableListOf<Long>()
        for (trial in trials) {
            if (!trial.has("exportedAtEpochMs") || trial.isNull("exportedAtEpochMs")) continue
            // Values that are not numbers read as 0 and are dropped by the positive-value check,
            // alongside zero and negative timestamps.
            val ts = trial.optLong("exportedAtEpochMs", 0L)
            if (ts > 0L) timestamps.add(ts)
        }
        val sorted = timestamps.sorted()
        val first = sorted.firstOrNull()
        val last = sorted.lastOrNull()
        val span = if (first != null && last != null && last >= first) {
            last - first
        } else null
        // Gaps are taken between neighbours after sorting. Example: 1000, 4000, 2000 sort to 1000,
        // 2000, 4000, giving gaps 1000 and 2000, a span of 3000, and mean and median gaps of 1500.
        val gaps = if (sorted.size >= 2) {
            (1 until sorted.size).map { i -> sorted[i] - sorted[i - 1] }
        } else {
            emptyList()
        }
        val meanGap = if (gaps.isEmpty()) null
        else round(gaps.map { it.toDouble() }.average()).toLong()
        val medianGap = if (gaps.isEmpty()) null
        else medianLong(gaps)
        return SessionSpanSummary(
            firstExportedAtEpochMs = first,
            lastExportedAtEpochMs = last,
            spanMs = span,
            meanInterTrialGapMs = meanGap,
            medianInterTrialGapMs = medianGap,
            trialsWithTimestampCount = sorted.size,
            trialCount = trials.size,
        )
    }

    /**
     * Read the [SessionSpanSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `sessionSpanSummary` block is read. Returns
     * the zero summary (`trialCount=0`) when the index is absent, malformed,
     * or has neither.
     */
    fun sessionSpanSummary(indexJson: String?): SessionSpanSummary {
        val empty = emptySessionSpanSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                buildSessionSpanSummary(trials)
            } else {
                // Negative stored values come back as null through sessionOptNullableLong. The
                // counts are clamped at zero.
                val o = root.optJSONObject("sessionSpanSummary") ?: return empty
                SessionSpanSummary(
                    firstExportedAtEpochMs = sessionOptNullableLong(o, "firstExportedAtEpochMs"),
                    lastExportedAtEpochMs = sessionOptNullableLong(o, "lastExportedAtEpochMs"),
                    spanMs = sessionOptNullableLong(o, "spanMs"),
                    meanInterTrialGapMs = sessionOptNullableLong(o, "meanInterTrialGapMs"),
                    medianInterTrialGapMs = sessionOptNullableLong(o, "medianInterTrialGapMs"),
                    trialsWithTimestampCount = o.optInt("trialsWithTimestampCount", 0).coerceAtLeast(0),
                    trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (_: Exception) {
            empty
        }
    }

    private fun sessionOptNullableLong(o: JSONObject, key: String): Long? {
        if (!o.has(key) || o.isNull(key)) return null
        val v = o.optLong(key, -1L)
        return if (v >= 0) v else null
    }

    /**
     * Format a duration in milliseconds as a compact human-readable
     * string. Non-positive values render as `0s`; values under a minute
     * use the park-duration seconds formatter; values >= 60 s render as
     * `Xm` or `X.Ym` (one-decimal minutes), so a session that spans one
     * minute reads "1m" not "60s".
     */
    private fun formatSessionSpanDuration(ms: Long): String {
        // Traces: 90,000 ms has a remainder, and round(15.0) = 15 gives "1.5m". 119,999 ms rounds
        // to 20 tenths and shows "2m". 59,960 ms stays under a minute, yet the seconds formatter
        // rounds it to "60s".
        if (ms <= 0L) return "0s"
        if (ms < 60_000L) return formatParkDurationSeconds(ms)
        // At >= 60s, render as whole-minute or one-decimal minute value.
        val totalMinutes = ms / 60_000L
        val remainderMs = ms % 60_000L
        if (remainderMs == 0L) return "${totalMinutes}m"
        val dec = round(ms / 6_000.0) // tenth of a minute
        val whole = dec / 10.0
        return if (dec % 10.0 == 0.0) {
            "${whole.toLong()}m"
        } else {
            "${whole.toLong()}.${(dec % 10.0).toLong()}m"
        }
    }

    /**
     * Render the UI hint string for the session span summary. Returns
     * `null` when there are no trials. Format scales across three states:
     *
     *  - **With mean gap**:
     *    `Session span: 1m · mean gap 30s (3/3 timed)`
     *  - **Without mean gap** (only one timestamped trial):
     *    `Session span: 0s (1/6 timed)`
     *  - **No timestamped trials**:
     *    `Session span: no timestamps on 6 trials`
     */
    fun sessionSpanSummaryHint(indexJson: String?): String? {
        val s = sessionSpanSummary(indexJson)
        if (s.trialCount <= 0) return null
        if (s.trialsWithTimestampCount == 0) {
            return "Session span: no timestamps on ${s.trialCount} trials"
        }
        // A missing stored span renders as "0s". The mean gap appears only when at least two
        // timestamps existed.
        val span = formatSessionSpanDuration(s.spanMs ?: 0L)
        val withCount = "(${s.trialsWithTimestampCount}/${s.trialCount} timed)"
        val mean = s.meanInterTrialGapMs
        return if (mean != null) {
            val meanStr = formatSessionSpanDuration(mean)
            "Session span: $span · mean gap $meanStr $withCount"
        } else {
            "Session span: $span $withCount"
        }
    }

    private fun emptyArMetresSummary(): ArMetresSummary = ArMetresSummary(
        meanArMetres = null,
        medianArMetres = null,
        minArMetres = null,
        maxArMetres = null,
        withinTargetPassBarCount = 0,
        outsideTargetPassBarCount = 0,
        shortOfTargetCount = 0,
        longOfTargetCount = 0,
        trialsWithArCount = 0,
        targetMetres = OptionAMath.TARGET_COURSE_M,
        passBarMetres = OptionAMath.DEFAULT_MAX_ABS_ERROR_M,
        trialCount = 0,
    )

    /**
     * Unlike medianLong, the even-count median is the exact average with no rounding. Example:
     * [1.0, 2.0] gives 1.5.
     */
    private fun medianDouble(values: List<Double>): Double {
        require(values.isNotEmpty())
        val sorted = values.sorted()
        val n = sorted.size
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }

    /**
     * Aggregate per-trial [arMetres] into a session-level summary:
     *
     *  - **Centre**: [meanArMetres] / [medianArMetres].
     *  - **Spread**: [minArMetres] / [maxArMetres].
     *  - **Envelope**: [withinTargetPassBarCount] / [outsideTargetPassBarCount]
     *    (relative to `target=20.0 ±pass=0.2`).
     *  - **Drift orientation**: [shortOfTargetCount] / [longOfTargetCount]
     *    — for trials outside the pass bar, in which direction?
     *
     * Only trials carrying a finite `arMetres` are folded in; [trialCount]
     * is the *total* rows scanned, so a consumer can detect "some trials
     * lack ar data" by `trialsWithArCount < trialCount`. All statistics
     * are `null` when no trial carries a usable value.
     */
    fun buildArMetresSummary(trials: List<JSONObject>): ArMetresSummary {
        val target = OptionAMath.TARGET_COURSE_M
        val passBar = OptionAMath.DEFAULT_MAX_ABS_ERROR_M
        val arLengths = mutableListOf<Double>()
        var withinBar = 0
        var shortCount = 0
        var longCount = 0
        for (trial in trials) {
            if (!trial.has("arMetres") || trial.isNull("arMetres")) continue
            val ar = trial.optDouble("arMetres", Double.NaN)
            // optDouble yields NaN for a value that is not a number, so such trials are skipped
            // like missing ones and do not enter trialsWithArCount.
            if (ar.isNaN() || ar.isInfinite()) continue
            arLengths.add(ar)
            val err = abs(ar - target)
            // The bar is inclusive: an error exactly equal to passBar counts as within. Within
            // trials are excluded from short and long, so within, short and long sum to
            // trialsWithArCount.
            if (err <= passBar) {
                withinBar++
                continue
            }
            if (ar < target) shortCount++ else longCount++
        }
        // The mean is left unrounded. Only the hint formats it, to two decimals.
        val mean = if (arLengths.isEmpty()) null else arLengths.sum() / arLengths.size
        val median = if (arLengths.isEmpty()) null else medianDouble(arLengths)
        val minV = arLengths.minOrNull()
        val maxV = arLengths.maxOrNull()
        return ArMetresSummary(
            meanArMetres = mean,
            medianArMetres = median,
            minArMetres = minV,
            maxArMetres = maxV,
            withinTargetPassBarCount = withinBar,
            outsideTargetPassBarCount = shortCount + longCount,
            shortOfTargetCount = shortCount,
            longOfTargetCount = longCount,
            trialsWithArCount = arLengths.size,
            targetMetres = target,
            passBarMetres = passBar,
            trialCount = trials.size,
        )
    }

    /**
     * Read the [ArMetresSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `arMetresSummary` block is read. Returns the
     * zero summary (with `targetMetres=20.0` / `passBarMetres=0.2`) when
     * the index is absent, malformed, or has neither.
     */
    fun arMetresSummary(indexJson: String?): ArMetresSummary {
        val empty = emptyArMetresSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            // Prefer recomputation when per-trial entries are present.
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                return buildArMetresSummary(trials)
            }
            // Fall back to the persisted top-level block for entry-less indexes.
            val o = root.optJSONObject("arMetresSummary") ?: return empty
            // Stored statistics go through optNullableDouble, so non-finite values read back as
            // null. Stored target and pass bar override the current constants when present.
            ArMetresSummary(
                meanArMetres = optNullableDouble(o, "meanArMetres"),
                medianArMetres = optNullableDouble(o, "medianArMetres"),
                minArMetres = optNullableDouble(o, "minArMetres"),
                maxArMetres = optNullableDouble(o, "maxArMetres"),
                withinTargetPassBarCount = o.optInt("withinTargetPassBarCount", 0).coerceAtLeast(0),
                outsideTargetPassBarCount = o.optInt("outsideTargetPassBarCount", 0).coerceAtLeast(0),
                shortOfTargetCount = o.optInt("shortOfTargetCount", 0).coerceAtLeast(0),
                longOfTargetCount = o.optInt("longOfTargetCount", 0).coerceAtLeast(0),
                trialsWithArCount = o.optInt("trialsWithArCount", 0).coerceAtLeast(0),
                targetMetres = o.optDouble(
                    "targetMetres",
                    OptionAMath.TARGET_COURSE_M,
                ),
                passBarMetres = o.optDouble(
                    "passBarMetres",
                    OptionAMath.DEFAULT_MAX_ABS_ERROR_M,
                ),
                trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
            )
        } catch (_: Exception) {
            empty
        }
    }

    /** One-line summary of AR lengths against the target. Null if there are no trials. */
    fun arMetresSummaryHint(indexJson: String?): String? {
        val s = arMetresSummary(indexJson)
        if (s.trialCount <= 0) return null
        // The target is shown to one decimal and the bar to two, both with Locale.US. Example:
        // mean 19.876 shows as "19.88".
        val tgt = String.format(Locale.US, "%.1f", s.targetMetres)
        val bar = String.format(Locale.US, "%.2f", s.passBarMetres)
        if (s.trialsWithArCount <= 0) {
            return "AR vs $tgt m: no AR lengths on ${s.trialCount} trials"
        }
        val mean = String.format(Locale.US, "%.2f", s.meanArMetres ?: 0.0)
        val core =
            "AR vs $tgt m: mean $mean · ${s.withinTargetPassBarCount}/${s.trialsWithArCount} within (≤$bar m)"
        // Short and long parts are appended only when positive, so an all-within session ends at
        // the "within" clause.
        val shortLong = buildList {
            if (s.shortOfTargetCount > 0) add("${s.shortOfTargetCount} short")
            if (s.longOfTargetCount > 0) add("${s.longOfTargetCount} long")
        }
        return if (shortLong.isEmpty()) core else "$core · ${shortLong.joinToString(" · ")}"
    }

    /**
     * Setback preset with **fewest** logged trials that is still under [target]
     * (ties favour earlier [presets] order).
     * Null if every preset is already at/above target, or [presets] is blank.
     */
    fun suggestNextSetback(
        indexJson: String?,
        presets: List<String> = OptionATrialSummary.SETBACK_PRESETS,
        target: Int = 10,
    ): String? {
        // Counts come from setbackSummary and are matched to labels case-insensitively. Because
        // only a strictly lower count replaces best, the earliest listed preset wins ties. The
        // target parameter is independent of any stored targetTrials.
        val ordered = presets.map { it.trim() }.filter { it.isNotEmpty() }
        if (ordered.isEmpty()) return null
        val s = setbackSummary(indexJson)
        var best: String? = null
        var bestN = Int.MAX_VALUE
        for (label in ordered) {
            val n = s.counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }?.value ?: 0
            if (n < target && (best == null || n < bestN)) {
                best = label
                bestN = n
            }
        }
        return best
    }

    /** One-line line-touch preset validation summary. Null if [presets] is blank. */
    fun lineTouchValidationHint(
        indexJson: String?,
        presets: List<String> =
            listOf(
                OptionALineTouch.ThresholdPreset.Tight.label,
                OptionALineTouch.ThresholdPreset.Default.label,
                OptionALineTouch.ThresholdPreset.Loose.label,
            ),
        target: Int = TARGET_LINE_TOUCH_TRIALS_PER_PRESET,
    ): String? {
        // Example, target 10: "Line-touch presets: Tight 4 (need 10) · Default 10 · Loose 0 (need
        // 10)". When every preset reaches the target, the single "validation ready" line replaces
        // the list.
        val ordered = presets.map { it.trim() }.filter { it.isNotEmpty() }
        if (ordered.isEmpty()) return null
        val counts = lineTouchPresetCountMap(indexJson)
        val parts =
            ordered.map { label ->
                val n = counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }?.value?.trialCount ?: 0
                "$label $n" + if (n < target) " (need $target)" else ""
            }
        val allReady = ordered.all { label ->
            (counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }?.value?.trialCount ?: 0) >= target
        }
        return if (allReady) {
            "Line-touch presets: all ≥$target (validation ready)"
        } else {
            "Line-touch presets: ${parts.joinToString(" · ")}"
        }
    }

    /**
     * Tallies trials by **condition** (surface + lighting) when [indexJson] has a **`trials`**
     * array. If only **`conditionCounts`** are present, uses pass-bar aggregates from that
     * block without per-trial rows.
     */
    private fun conditionCountMap(indexJson: String?): Map<Pair<String, String>, ConditionAcc> {
        // The trials path must classify exactly like buildConditionCounts, so readiness and
        // suggestions agree with the stored conditionCounts. In the stored-block path, rows whose
        // notes normalize to the same pair overwrite each other, and the last one wins.
        val out = mutableMapOf<Pair<String, String>, ConditionAcc>()
        val trimmed = indexJson?.trim().orEmpty()
        if (trimmed.isEmpty()) return out
        return try {
            val root = JSONObject(trimmed)
            val trials = root.optJSONArray("trials")
            if (trials != null) {
                val list = (0 until trials.length()).mapNotNull { i -> trials.optJSONObject(i) }
                for (t in list) {
                    val s = noteFromTrial(t, "surfaceNote")
                    val l = noteFromTrial(t, "lightingNote")
                    val key = s to l
                    val acc = out.getOrPut(key) { ConditionAcc() }
                    acc.trialCount++
                    if (t.has("withinPassBar") && !t.isNull("withinPassBar")) {
                        if (t.optBoolean("withinPassBar", false)) acc.withinPassBarCount++
                        else acc.outsidePassBarCount++
                    }
                }
            } else {
                val cc = root.optJSONArray("conditionCounts") ?: return out
                for (i in 0 until cc.length()) {
                    val o = cc.optJSONObject(i) ?: continue
                    val s = normalizeConditionNote(o.optString("surfaceNote", ""))
                    val l = normalizeConditionNote(o.optString("lightingNote", ""))
                    out[s to l] =
                        ConditionAcc(
                            trialCount = o.optInt("trialCount", 0),
                            withinPassBarCount = o.optInt("withinPassBarCount", 0),
                            outsidePassBarCount = o.optInt("outsidePassBarCount", 0),
                        )
                }
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * A mutable accumulator, shared by the build and read paths, so counts can be raised in place
     * while grouping trials by condition.
     */
    private data class ConditionAcc(
        var trialCount: Int = 0,
        var withinPassBarCount: Int = 0,
        var outsidePassBarCount: Int = 0,
    )

    /**
     * A mutable per-preset tally. Its five status counters partition trialCount, because every
     * trial lands in exactly one of them.
     */
    private data class LineTouchPresetAcc(
        var trialCount: Int = 0,
        var hitCount: Int = 0,
        var shortCount: Int = 0,
        var unsureCount: Int = 0,
        var noFootCount: Int = 0,
        var otherCount: Int = 0,
    )
}
