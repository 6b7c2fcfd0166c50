package com.pelbevio.beep.ar.optiona

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the JSON trial index, the per-condition progress lines and the session hint from recorded trials.
 */
object OptionATrialIndex {

    const val COURT_DAY_TSV_FILE_NAME = "court_day.tsv"
    const val INDEX_FILE_NAME = "trial_index.json"
    const val TARGET_TRIALS_PER_CONDITION = 10
    const val TARGET_LINE_TOUCH_TRIALS_PER_PRESET = 10
    const val UNSPECIFIED = "unspecified"

    /** Trims the note; a missing or blank note becomes [UNSPECIFIED]. */
    fun normalizeConditionNote(raw: String?): String {
        val t = raw?.trim().orEmpty()
        return if (t.isEmpty()) UNSPECIFIED else t
    }

    /**
     * Rebuilds the whole index from the stored trials plus the new row, so every count and summary
     * reflects the full list rather than being adjusted step by step. The result is indented by
     * two spaces.
     */
    fun appendRow(existingJson: String?, row: OptionATrialIndexRow): String {
        val trials = mutableListOf<JSONObject>()
        val existing = existingJson?.trim().orEmpty()
        if (existing.isNotEmpty()) {
            try {
                val root = JSONObject(existing)
                val arr = root.optJSONArray("trials")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Entries in "trials" that are not JSON objects are dropped and are not
                        // carried into the new index.
                        arr.optJSONObject(i)?.let { trials.add(it) }
                    }
                }
            } catch (_: Exception) {
                // If the stored text does not parse, all earlier trials are discarded and the
                // index restarts with only the new row.
                trials.clear()
            }
        }
        // The new row always goes last. There is no duplicate check, so appending the same row
        // twice counts it twice.
        trials.add(row.toJsonObject())
        var within = 0
        var outside = 0
        for (t in trials) {
            // A trial with a missing or null "withinPassBar" counts as neither within nor outside.
            // For example, 5 trials where 3 carry a verdict give within + outside = 3 while
            // trialCount is 5.
            if (!t.has("withinPassBar") || t.isNull("withinPassBar")) continue
            // Under org.json rules, a present value that is not a boolean or a "true"/"false"
            // string reads as false and counts as outside.
            if (t.optBoolean("withinPassBar", false)) within++ else outside++
        }
        val out = JSONObject().apply {
            put("label", "App-Measured")
            put("passBarMetres", 0.2)
            put("trialCount", trials.size)
            put("withinPassBarCount", within)
            put("outsidePassBarCount", outside)
            put("conditionCounts", buildConditionCounts(trials))
            val arr = JSONArray()
            for (t in trials) arr.put(t)
            put("trials", arr)
            // This receives the JSON of this object as built so far. It must stay after "trials"
            // is put, or it would see no trials. None of the summaries added below are in that
            // string.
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
                    put("remasureEventCount", trackLoss.remasureEventCount)
                    put("recoveredEventCount", trackLoss.recoveredEventCount)
                    put("trialsWithRemeasureCount", trackLoss.trialsWithRemeasureCount)
                    put("trialCount", trackLoss.trialCount)
                },
            )

            val capture = buildPassBarSummary(trials)
            put(
                "passBarSummary",
                JSONObject().apply {
                    put("withinPassBarCount", capture.withinPassBarCount)
                    put("outsidePassBarCount", capture.outsidePassBarCount)
                    put("noTapeCount", capture.noTapeCount)
                    put("trialsWithTapeCount", capture.trialsWithTapeCount)
                    // org.json removes a key when it is given a Kotlin null. Writing
                    // JSONObject.NULL keeps the key present as JSON null, so the set of fields
                    // stays the same even when there are no tape measurements.
                    capture.meanAbsErrorMetres?.let { put("meanAbsErrorMetres", it) }
                        ?: put("meanAbsErrorMetres", JSONObject.NULL)
                    capture.maxAbsErrorMetres?.let { put("maxAbsErrorMetres", it) }
                        ?: put("maxAbsErrorMetres", JSONObject.NULL)
                    put("passBarMetres", capture.passBarMetres)
                    put("trialCount", capture.trialCount)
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
        return out.toString(2)
    }

    /**
     * Groups trials by normalized surface and lighting notes. For example, " grass " and "grass"
     * fall into one cell, and a missing note falls under "unspecified". Case is kept, so "Grass"
     * and "grass" are separate cells.
     */
    @Throws(JSONException::class)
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
        // Cells are sorted by surface and then lighting, using case-sensitive string order. The
        // output order therefore does not depend on the order the trials were recorded.
        for ((key, acc) in map.entries.sortedWith(compareBy({ it.key.first }, { it.key.second }))) {
            arr.put(
                JSONObject().apply {
                    put("surfaceNote", key.first)
                    put("lightingNote", key.second)
                    put("trialCount", acc.trialCount)
                    put("withinPassBarCount", acc.withinPassBarCount)
                    put("outsidePassBarCount", acc.outsidePassBarCount)
                    // The target is stored in each cell, so readers prefer the stored value over
                    // their own default.
                    put("targetTrials", TARGET_TRIALS_PER_CONDITION)
                },
            )
        }
        return arr
    }

    private fun noteFromTrial(t: JSONObject, key: String): String {
        // An absent or JSON-null note becomes "unspecified". A non-string value is turned into its
        // string form by optString, so 3 becomes "3".
        if (!t.has(key) || t.isNull(key)) return UNSPECIFIED
        val raw = t.optString(key, "")
        return normalizeConditionNote(raw)
    }

    /** One line per surface/lighting cell with progress toward [targetPerCondition] trials. */
    fun conditionProgressLines(indexJson: String?, targetPerCondition: Int = TARGET_TRIALS_PER_CONDITION): List<String> {
        // A blank input, text that does not parse, or a missing "conditionCounts" array all give
        // an empty list rather than an error.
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
                // ifBlank also maps a stored empty string to "unspecified", not only a missing
                // key.
                val surface = c.optString("surfaceNote", UNSPECIFIED).ifBlank { UNSPECIFIED }
                val lighting = c.optString("lightingNote", UNSPECIFIED).ifBlank { UNSPECIFIED }
                val count = c.optInt("trialCount", 0)
                // The caller's target applies only to cells that have no stored "targetTrials".
                val target = c.optInt("targetTrials", targetPerCondition)
                val within = c.optInt("withinPassBarCount", 0)
                val outside = c.optInt("outsidePassBarCount", 0)
                val base = "$surface / $lighting: $count/$target"
                // The within/outside split is shown only when at least one trial in the cell has a
                // verdict. For example, "grass / outdoor: 3/10 (2 within · 1 outside)".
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
            return emptyList()
        }
    }

    /** Short label, e.g. trial_index.json · 12 trials · grass/outdoor 3/10. */
    fun sessionIndexHint(indexJson: String?): String? {
        if (indexJson.isNullOrBlank()) return null
        return try {
            val root = JSONObject(indexJson)
            val n = root.optInt("trialCount", 0)
            // A zero or negative trial count produces no hint at all.
            if (n <= 0) return null
            val arr = root.optJSONArray("conditionCounts")
            // Only the first cell is shown. For an index written by appendRow, this is the cell
            // that sorts first by surface and then lighting, not the most recently used one.
            val suffix = if (arr != null && arr.length() > 0) {
                // This return leaves the whole function, giving the hint without a cell suffix
                // when the first entry is not an object.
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

}
