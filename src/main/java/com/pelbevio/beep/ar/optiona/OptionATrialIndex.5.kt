package com.pelbevio.beep.ar.optiona

import org.json.JSONObject

// Readers that parse stored trial indexes and build device, app version and phase timing
// summaries from them.
object OptionATrialIndex {
    fun deviceSummary(indexJson: String?): DeviceSummary {
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return emptyDeviceSummary()
        return try {
            val root = JSONObject(raw)
            // A "trials" array takes precedence over any stored "deviceSummary"; array items that
            // are not objects are skipped.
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
            // Stored counts are clamped at zero and re-sorted by count descending, then key
            // ascending, because the hint relies on that order.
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

    fun deviceSummaryHint(indexJson: String?): String? {
        val summary = deviceSummary(indexJson)
        // With no trials, no hint is shown, even if counts were stored.
        if (summary.trialCount <= 0) return null
        val entries = summary.counts.entries.toList()
        if (entries.isEmpty()) {
            return "Devices: ${summary.unknownCount} unknown (${summary.trialCount} trials)"
        }
        // Only the six largest entries are named, so eight devices read as six plus " · +2 more".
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

    fun buildAppVersionSummary(trials: List<JSONObject>): AppVersionSummary {
        val counts = mutableMapOf<String, Int>()
        val casing = mutableMapOf<String, String>()
        var unknown = 0
        for (t in trials) {
            // A JSON null is checked for first so it counts as unknown rather than being read as a
            // version string; blank or whitespace-only values are unknown too.
            val raw = if (!t.has("appVersion") || t.isNull("appVersion")) "" else t.optString("appVersion", "")
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) {
                unknown++
                continue
            }
            val key = trimmed.lowercase()
            // Versions group case-insensitively, and the first spelling seen becomes the display
            // key, e.g. "1.2-RC" then "1.2-rc" gives {"1.2-RC": 2}.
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
     * This follows the same precedence and fallback rules as deviceSummary, using the
     * "appVersionSummary" key.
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
     * Known phases come first in the declaration order of OptionAPhase, and any other keys follow
     * alphabetically.
     */
    private fun orderedPhaseKeys(keys: Set<String>): List<String> {
        val ordered = OptionAPhase.entries.map { it.name }.filter { it in keys }
        val extra = keys.filter { it !in ordered }.sorted()
        return ordered + extra
    }

    /**
     * Callers must pass a non-empty list; require throws IllegalArgumentException otherwise.
     */
    private fun medianLong(values: List<Long>): Long {
        require(values.isNotEmpty())
        val sorted = values.sorted()
        val n = sorted.size
        // For an even count the two middle values are averaged, and round goes to the even
        // neighbour on .5, so [100, 101] gives 100 but [101, 102] gives 102.
        return if (n % 2 == 1) {
            sorted[n / 2]
        } else {
            (kotlin.math.round((sorted[n / 2 - 1].toDouble() + sorted[n / 2]) / 2.0)).toLong()
        }
    }

    fun buildPhaseTimingSummary(trials: List<JSONObject>): PhaseTimingSummary {
        val valuesByPhase = mutableMapOf<String, MutableList<Long>>()
        var withTimings = 0
        for (t in trials) {
            // Trials without a "phaseTimings" object are still counted in trialCount but not in
            // the timed count.
            if (!t.has("phaseTimings") || t.isNull("phaseTimings")) continue
            val obj = t.optJSONObject("phaseTimings") ?: continue
            var any = false
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (obj.isNull(k)) continue
                // Non-numeric values fall back to -1 and are dropped with negative ones, so only
                // zero or positive milliseconds are kept.
                val v = obj.optLong(k, -1L)
                if (v >= 0L) {
                    valuesByPhase.getOrPut(k) { mutableListOf() }.add(v)
                    any = true
                }
            }
            // A trial counts as having timings only if at least one phase value was kept.
            if (any) withTimings++
        }
        val ordered = orderedPhaseKeys(valuesByPhase.keys)
        val meanMsByPhase = mutableMapOf<String, Long>()
        val medianMsByPhase = mutableMapOf<String, Long>()
        for (phase in ordered) {
            val vals = valuesByPhase[phase].orEmpty()
            if (vals.isEmpty()) continue
            // The mean is rounded to whole milliseconds with half-to-even rounding.
            val mean = kotlin.math.round(vals.map { it.toDouble() }.average()).toLong()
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
                    // Stored maps are re-ordered the same way as freshly built ones, so hints see
                    // a stable phase order.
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

    fun phaseTimingSummaryHint(indexJson: String?): String? {
        // At 1000 ms or more the value is rounded to whole seconds, e.g. 1499 gives "1s" and 1500
        // gives "2s".
        fun formatMs(ms: Long): String =
            if (ms >= 1000L) {
                "${(kotlin.math.round(ms.toDouble() / 1000.0)).toLong()}s"
            } else {
                "${ms}ms"
            }

        val summary = phaseTimingSummary(indexJson)
        if (summary.trialCount <= 0) return null
        // The footer counts trials that had at least one timing out of all trials.
        val footer = "(${summary.trialsWithTimingsCount}/${summary.trialCount} trials)"
        if (summary.meanMsByPhase.isEmpty()) {
            return "Phase timing: $footer"
        }
        // Only the three slowest phases by mean are named; the rest appear as a bare "+N".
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

}
