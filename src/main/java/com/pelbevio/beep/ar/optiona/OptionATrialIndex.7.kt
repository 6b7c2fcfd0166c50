package com.pelbevio.beep.ar.optiona

import java.util.Locale
import org.json.JSONObject

object OptionATrialIndex {

    private fun JSONObject.optNullableDouble(key: String): Double? {
        // A key that is absent or holds JSON null yields null, and so does a non-numeric, NaN or
        // infinite value, so callers never receive NaN.
        if (!has(key) || isNull(key)) return null
        val v = optDouble(key, Double.NaN)
        return if (v.isNaN() || v.isInfinite()) null else v
    }

    /** One-line summary of AR lengths against the target. Null if there are no trials. */
    fun arMetresSummaryHint(indexJson: String?): String? {
        val s = arMetresSummary(indexJson)
        if (s.trialCount <= 0) return null
        // Locale.US keeps a '.' decimal point whatever the device locale, so a target of 3 renders
        // as "3.0".
        val tgt = String.format(Locale.US, "%.1f", s.targetMetres)
        val bar = String.format(Locale.US, "%.2f", s.passBarMetres)
        if (s.trialsWithArCount <= 0) {
            return "AR vs $tgt m: no AR lengths on ${s.trialCount} trials"
        }
        val mean = String.format(Locale.US, "%.2f", s.meanArMetres ?: 0.0)
        val core =
            "AR vs $tgt m: mean $mean · ${s.withinTargetPassBarCount}/${s.trialsWithArCount} within (≤$bar m)"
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
        // Labels are trimmed and blank entries dropped, and the trimmed label is what gets
        // returned.
        val ordered = presets.map { it.trim() }.filter { it.isNotEmpty() }
        if (ordered.isEmpty()) return null
        val s = setbackSummary(indexJson)
        var best: String? = null
        var bestN = Int.MAX_VALUE
        for (label in ordered) {
            // Preset labels match logged keys case-insensitively, and the first match wins. A
            // preset with no logged trials counts as 0, so unlogged presets are picked first.
            val n = s.counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }?.value ?: 0
            // Strict `<` keeps the earlier preset on a tie. With counts 3, 3, 5 and target 10, the
            // first preset is returned.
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
        target: Int = 10,
    ): String? {
        val ordered = presets.map { it.trim() }.filter { it.isNotEmpty() }
        if (ordered.isEmpty()) return null
        val counts = lineTouchPresetCountMap(indexJson)
        val parts =
            ordered.map { label ->
                val n = counts.entries.firstOrNull { it.key.equals(label, ignoreCase = true) }?.value?.trialCount ?: 0
                "$label $n" + if (n < target) " (need $target)" else ""
            }
        // The per-preset list is shown only while at least one preset is below target.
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
        val out = mutableMapOf<Pair<String, String>, ConditionAcc>()
        val trimmed = indexJson?.trim().orEmpty()
        if (trimmed.isEmpty()) return out
        return try {
            val root = JSONObject(trimmed)
            val trials = root.optJSONArray("trials")
            if (trials != null) {
                // Entries that are not JSON objects are skipped without counting.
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
                // With neither a trials nor a conditionCounts array, the result is empty.
                val cc = root.optJSONArray("conditionCounts") ?: return out
                for (i in 0 until cc.length()) {
                    val o = cc.optJSONObject(i) ?: continue
                    val s = normalizeConditionNote(o.optString("surfaceNote", ""))
                    val l = normalizeConditionNote(o.optString("lightingNote", ""))
                    // If conditionCounts repeats a surface/lighting pair, the later row replaces
                    // the earlier one rather than adding to it.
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

    private data class ConditionAcc(
        var trialCount: Int = 0,
        var withinPassBarCount: Int = 0,
        var outsidePassBarCount: Int = 0,
    )

    private data class LineTouchPresetAcc(
        var trialCount: Int = 0,
        var hitCount: Int = 0,
        var shortCount: Int = 0,
        var unsureCount: Int = 0,
        var noFootCount: Int = 0,
        var otherCount: Int = 0,
    )
}
