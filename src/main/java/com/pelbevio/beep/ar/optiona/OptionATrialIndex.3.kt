package com.pelbevio.beep.ar.optiona

import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OptionATrialIndex {

    fun nextConditionHint(suggestion: NextConditionSuggestion?): String? {
        // Null in gives null out. Otherwise the hint reads like "Next: a / b (3/10)".
        if (suggestion == null) return null
        return "Next: ${suggestion.surfaceNote} / ${suggestion.lightingNote} " +
            "(${suggestion.trialCount}/${suggestion.targetTrials})"
    }

    /** Auto-advance toast parts in condition-then-line-touch order. */
    fun exportAutoAdvanceToastParts(
        condition: NextConditionSuggestion?,
        lineTouch: NextLineTouchPresetSuggestion?
    ): List<String> {
        // Returns an empty list when both suggestions are null.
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
    @Throws(JSONException::class)
    fun buildLineTouchPresetCounts(trials: List<JSONObject>): JSONArray {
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
        // indexOf is case-sensitive, so a preset spelled "tight" is not treated as named and sorts
        // alphabetically among the others.
        val namedOrder = listOf("Tight", "Default", "Loose")
        // Named presets first in their fixed order, then any others alphabetically.
        val sortedKeys = byPreset.keys.sortedWith { a, b ->
            val ia = namedOrder.indexOf(a)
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
                    // Fixed at 10, the same as the default target in suggestNextLineTouchPreset.
                    put("targetTrials", 10)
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
        val map = linkedMapOf<String, LineTouchPresetAcc>()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return map
        return try {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("trials")
            // A present "trials" array wins even when empty, and then the prebuilt counts are
            // ignored.
            if (arr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    if (item != null) trials.add(item)
                }
                for (trial in trials) {
                    val preset = noteFromTrial(trial, "lineTouchThresholdPreset")
                    val acc = map.getOrPut(preset) { LineTouchPresetAcc() }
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
                val counts = root.optJSONArray("lineTouchPresetCounts")
                if (counts != null) {
                    for (i in 0 until counts.length()) {
                        val row = counts.optJSONObject(i) ?: continue
                        val preset = normalizeConditionNote(row.optString("thresholdPreset", ""))
                        // Rows whose labels normalize to the same preset overwrite each other, so
                        // the last one wins rather than being summed.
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
            // Malformed JSON yields no counts, so every preset reads as 0 trials.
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
        target: Int = 10
    ): NextLineTouchPresetSuggestion? {
        // Labels are trimmed and blank ones dropped; with none left there is nothing to suggest.
        val clean = presets.map { it.trim() }.filter { it.isNotEmpty() }
        if (clean.isEmpty()) return null
        val counts = lineTouchPresetCountMap(indexJson)

        fun countFor(label: String): Int {
            // Lookup ignores case, so a stored "tight" still counts toward "Tight".
            val hit = counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }
            return hit?.value?.trialCount ?: 0
        }

        var best: NextLineTouchPresetSuggestion? = null
        for ((index, label) in clean.withIndex()) {
            val n = countFor(label)
            // Presets already at or above target are skipped; if all are, the result is null.
            if (n < target) {
                val candidate = NextLineTouchPresetSuggestion(label, n, target)
                val current = best
                // Iterating in list order with a strict "<" keeps the earlier preset on ties. For
                // example, Tight 10, Default 3 and Loose 3 give Default at 3/10.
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

    fun nextLineTouchPresetHint(suggestion: NextLineTouchPresetSuggestion?): String? {
        if (suggestion == null) return null
        return "Next line-touch: ${suggestion.thresholdPreset} " +
            "(${suggestion.trialCount}/${suggestion.targetTrials})"
    }

    fun buildBurnSummary(trials: List<JSONObject>): BurnSummary {
        val burnedInCount = trials.count { isHonestlyBurnedIn(it) }
        val total = trials.size
        return BurnSummary(
            burnedInCount = burnedInCount,
            burnFailedOrSkippedCount = (total - burnedInCount).coerceAtLeast(0),
            trialCount = total
        )
    }

    fun isHonestlyBurnedIn(trial: JSONObject): Boolean {
        // The explicit null check is needed because org.json optString turns a JSON null into the
        // text "null", which would pass the blank test.
        val path = if (trial.has("overlayBurnedPath") && !trial.isNull("overlayBurnedPath")) {
            trial.optString("overlayBurnedPath", "").trim()
        } else {
            ""
        }
        // Both a non-blank path and a true overlayBurnedIn flag are required; either one alone
        // counts as failed or skipped.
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
                // Prebuilt summary counts are taken as stored, with no clamping, unlike the
                // tracking-loss fallback.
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

    fun burnSummaryHint(indexJson: String?): String? {
        val summary = burnSummary(indexJson)
        // Returns null when there are no trials, so callers show no hint at all.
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

    fun isHonestlyVideoCaptured(trial: JSONObject): Boolean {
        // As with the burn-in path, a JSON null must be rejected before optString, and the
        // videoCaptured flag alone is not enough.
        if (trial.has("videoPath") && !trial.isNull("videoPath")) {
            val path = trial.optString("videoPath", "").trim()
            if (path.isEmpty()) return false
        } else {
            return false
        }
        return trial.optBoolean("videoCaptured", false)
    }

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

    fun videoCaptureSummaryHint(indexJson: String?): String? {
        val summary = videoCaptureSummary(indexJson)
        if (summary.trialCount <= 0) return null
        return "Park video: ${summary.capturedCount}/${summary.trialCount} captured"
    }

    fun buildTrackingLossSummary(trials: List<JSONObject>): TrackingLossSummary {
        var remasureEventCount = 0
        var recoveredEventCount = 0
        var trialsWithRemeasureCount = 0
        for (trial in trials) {
            // Negative counters are clamped to zero. For example, remeasure values 2, 0 and -1
            // give 2 events and 1 trial with remeasure.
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

    fun trackingLossSummaryHint(indexJson: String?): String? {
        val summary = trackingLossSummary(indexJson)
        if (summary.trialCount <= 0) return null
        // Both counts at zero get their own wording. trialsWithRemeasureCount is not part of
        // either message.
        if (summary.remasureEventCount == 0 && summary.recoveredEventCount == 0) {
            return "Tracking loss: 0 events across ${summary.trialCount} trials"
        }
        return "Tracking loss: ${summary.remasureEventCount} remasures / " +
            "${summary.recoveredEventCount} recovered across ${summary.trialCount} trials"
    }

    fun buildPassBarSummary(trials: List<JSONObject>): PassBarSummary {
        var withinCount = 0
        var outsideCount = 0
        var skippedCount = 0
        val errors = ArrayList<Double>()
        for (trial in trials) {
            if (trial.has("withinPassBar") && !trial.isNull("withinPassBar")) {
                // A present value that optBoolean cannot read as true counts as outside, not
                // skipped.
                if (trial.optBoolean("withinPassBar", false)) withinCount++ else outsideCount++
            } else {
                skippedCount++
            }
            // Errors are collected independently of withinPassBar, so trials skipped for the pass
            // bar still feed the mean and max.
            if (trial.has("absErrorMetres") && !trial.isNull("absErrorMetres")) {
                val err = trial.optDouble("absErrorMetres", Double.NaN)
                // NaN and infinite errors are dropped so they cannot poison the mean.
                if (!err.isNaN() && !err.isInfinite()) errors.add(err)
            }
        }
        return PassBarSummary(
            withinCount = withinCount,
            outsideCount = outsideCount,
            skippedCount = skippedCount,
            trialCount = withinCount + outsideCount,
            meanAbsErrorM = if (errors.isEmpty()) null else errors.sum() / errors.size,
            maxAbsErrorM = if (errors.isEmpty()) null else errors.maxOrNull(),
            passBarRadiusM = 0.20,
            totalTrials = trials.size
        )
    }

}
