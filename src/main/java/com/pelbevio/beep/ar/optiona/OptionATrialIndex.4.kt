package com.pelbevio.beep.ar.optiona

import java.util.Locale
import org.json.JSONObject

object OptionATrialIndex {

    /**
     * Rebuilds the pass-bar summary from the `trials` array, or from a stored
     * `passBarSummary` object when no trials are present.
     */
    fun passBarSummary(indexJson: String?): PassBarSummary {
        // The empty summary still carries the default 0.2 m pass bar, matching the fallback used
        // when reading a stored summary.
        val empty = PassBarSummary(
            withinPassBarCount = 0,
            outsidePassBarCount = 0,
            noTapeCount = 0,
            trialsWithTapeCount = 0,
            meanAbsErrorMetres = null,
            maxAbsErrorMetres = null,
            passBarMetres = 0.2,
            trialCount = 0,
        )
        // Null, empty or whitespace-only input returns the empty summary without parsing.
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        // A parse failure or any other exception falls through to the all-zero summary, so this
        // never throws on bad input.
        try {
            val root = JSONObject(raw)
            val trials = root.optJSONArray("trials")
            // A `trials` array wins whenever it is present, even if empty. An empty array yields
            // an all-zero summary and any stored `passBarSummary` is then ignored.
            if (trials != null) {
                val list = ArrayList<JSONObject>()
                for (i in 0 until trials.length()) {
                    // Entries that are not JSON objects are skipped, so they never count toward
                    // `trialCount`.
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
                    passBarMetres = sum.optDouble("passBarMetres", 0.2),
                    trialCount = sum.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (e: Exception) {
            // fall through
        }
        return empty
    }

    /**
     * Returns null when the key is missing, JSON null, non-numeric, NaN or infinite, so callers
     * never see a non-finite error value.
     */
    private fun optNullableDouble(o: JSONObject, key: String): Double? =
        if (!o.has(key) || o.isNull(key)) null else o.optDouble(key, Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }

    /** One-line pass-bar hint, or null when there are no trials. */
    fun passBarSummaryHint(indexJson: String?): String? {
        val s = passBarSummary(indexJson)
        // Returns null for blank, unparsable or zero-trial input, so callers can omit the line.
        if (s.trialCount <= 0) return null
        // Locale.US forces a dot decimal separator regardless of the device locale.
        val bar = String.format(Locale.US, "%.2f", s.passBarMetres)
        if (s.trialsWithTapeCount <= 0) {
            return "Pass bar: 0 taped of ${s.trialCount} trials"
        }
        // Example: "Pass bar: 7/9 within (≤0.20 m) · mean |err| 0.13 m". The mean part is dropped
        // when the mean is null.
        var line = "Pass bar: ${s.withinPassBarCount}/${s.trialsWithTapeCount} within (\u2264$bar m)"
        val mean = s.meanAbsErrorMetres
        if (mean != null) {
            line += " \u00b7 mean |err| ${String.format(Locale.US, "%.2f", mean)} m"
        }
        return line
    }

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
            // Matching is exact and case-sensitive, so "endonready" falls into unspecified. This
            // differs from the line-touch statuses, which are lowercased first.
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
        // Only ready and side-on counts are shown. Near-out-of-frame, degenerate and unspecified
        // trials appear only in the total.
        return "End-on park: ${s.endOnReadyCount}/${s.trialCount} ready \u00b7 side-on ${s.sideOnCount}"
    }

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
            // Lowercasing makes "Hit", "HIT" and "hit" all count as hit. Anything else, including
            // blank, counts as unspecified.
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

    fun lineTouchStatusSummaryHint(indexJson: String?): String? {
        val s = lineTouchStatusSummary(indexJson)
        if (s.trialCount <= 0) return null
        var line = "Line-touch: ${s.hitCount} Hit \u00b7 ${s.shortCount} Short \u00b7 ${s.unsureCount} Unsure \u00b7 ${s.noFootCount} NoFoot"
        // The unspecified part is appended only when there is at least one such trial.
        if (s.unspecifiedCount > 0) line += " \u00b7 ${s.unspecifiedCount} unspecified"
        line += " (${s.trialCount} trials)"
        return line
    }

    /**
     * Presets are seeded with 0 so an empty summary still lists every preset.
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

    fun buildSetbackSummary(
        trials: List<JSONObject>,
        presets: List<String> = OptionATrialSummary.SETBACK_PRESETS,
        targetTrials: Int = 10,
    ): SetbackSummary {
        val counts = LinkedHashMap<String, Int>()
        // Presets are seeded with 0 so they always appear, in preset order, before any other
        // labels.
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
            // A matching preset is stored under its canonical spelling. Any other label is kept as
            // typed, so "Foo" and "foo" become separate rows.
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
                            // Stored keys overwrite preset entries only on an exact match. A
                            // re-put keeps the preset's original position, and a key that differs
                            // only in case is added as a new entry.
                            counts[k] = countsObj.optInt(k, 0).coerceAtLeast(0)
                        }
                    }
                    // A missing `targetTrials` defaults to 10, and negative values are clamped to
                    // 0.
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

    fun setbackSummaryHint(indexJson: String?): String? {
        val s = setbackSummary(indexJson)
        if (s.trialCount <= 0) return null
        val presets = OptionATrialSummary.SETBACK_PRESETS
        val target = s.targetTrials
        val presetPairs = presets.map { preset ->
            preset to (s.counts[preset] ?: 0)
        }
        // Counts every key that matches no preset case-insensitively, so unknown labels are folded
        // into "+N other".
        val otherCount =
            s.counts.filterKeys { key -> presets.none { it.equals(key, ignoreCase = true) } }.values.sum()

        // With `targetTrials` of 0 every count passes, so the hint always reports coverage ready.
        // Example: target 10 with preset counts 10, 12, 7 gives "A ✓ · B ✓ · C 7/10".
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
            distinctModelCount = 0,
        )

    fun buildDeviceSummary(trials: List<JSONObject>): DeviceSummary {
        // Both maps preserve insertion order. Final ordering is applied after counting.
        val rawCounts = LinkedHashMap<String, Int>()      // keyed by first-seen casing of the model name
        val displayByKey = LinkedHashMap<String, String>() // lowercase model name -> first-seen casing
        var unknown = 0
        for (t in trials) {
            val raw = if (t.has("deviceModel") && !t.isNull("deviceModel"))
                t.optString("deviceModel", "")
            else
                ""
            val trimmed = raw.trim()
            // Blank and any-case "unknown" are both counted as unknown, and neither gets a model
            // row.
            if (trimmed.isEmpty() || trimmed.equals("unknown", ignoreCase = true)) {
                unknown++
                continue
            }
            // Locale.ROOT keeps case folding independent of the device locale, so "I" always folds
            // to "i".
            val key = trimmed.lowercase(Locale.ROOT)
            // The first casing seen becomes the display key. "Pixel 7" then "PIXEL 7" counts as 2
            // under "Pixel 7".
            val display = displayByKey.getOrPut(key) { trimmed }
            rawCounts[display] = (rawCounts[display] ?: 0) + 1
        }
        // Ordered by count descending, with ties broken by name ignoring case. Example: {b:2, A:2,
        // c:5} becomes c, A, b.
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
            distinctModelCount = counts.size,
        )
    }

}
