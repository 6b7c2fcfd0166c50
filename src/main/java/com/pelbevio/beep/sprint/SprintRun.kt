/*
 * Holds one sprint's stored inputs and exposes derived timing (splits, intervals, profile, review
 * flags, per-split uncertainty) as getters that recompute on every access. The derived values are
 * built as a chain: crossings plus the start time give splits, splits give intervals, and
 * intervals give the profile. toJsonObject writes both the stored fields and these derived values.
 * fromJson reads back only the stored fields, so derived values are rebuilt from crossings rather
 * than trusted from the file.
 */
package com.pelbevio.beep.sprint

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The complete, self-contained record of one sprint.
 */
data class SprintRun(
    val runId: String,
    val epochMs: Long,
    val appVersion: String,
    val totalM: Double,
    val marksM: List<Double>,
    val startVideoMs: Long,
    val startSource: StartSource,
    val crossings: List<SprintCrossing>,
    val videoPath: String? = null,
    /** AR distance measurement (metres); null when not recorded. */
    val arMetres: Double? = null,
    /** Tape distance measurement (metres); null when not recorded. */
    val tapeMetres: Double? = null,
    /** True once a person has reviewed the run. */
    val reviewedByPerson: Boolean = false,
    /** The calibration record for this run, else null. */
    val calibration: CalibrationRecord? = null,
    /** Probed video properties; null when unknown. */
    val footage: FootageInfo? = null,
    /** Per-mark uncertainty (ms) for auto-detected crossings, keyed by mark. */
    val autoMarkUncertaintyMs: Map<Double, Double> = emptyMap(),
) {
    /**
     * Each access recomputes, so intervals and profile rerun the split calculation; toJsonObject
     * therefore computes splits several times per export.
     */
    val splits: List<SprintSplitTime> get() = SprintMath.splitTimes(startVideoMs, crossings)
    val intervals: List<SprintInterval> get() = SprintMath.intervals(splits)
    val profile: SprintProfile? get() = SprintMath.profile(intervals)
    val flags: List<String> get() = SprintMath.reviewFlags(startVideoMs, crossings)

    /** Uncertainty (ms) per crossing split, keyed by mark. */
    val splitUncertaintyMs: Map<Double, Double> get() {
        // With no footage the frame rate passed on is 0.0. Only auto-detected crossings contribute
        // their stored per-mark uncertainty; every other crossing passes null. Duplicate marks
        // collapse, with the last crossing winning.
        val fps = footage?.fps ?: 0.0
        return crossings.associate { c ->
            c.markM to TimingUncertainty.splitMs(
                startSource,
                fps,
                if (c.source == CrossingSource.AUTO_DETECTED) autoMarkUncertaintyMs[c.markM] else null,
            )
        }
    }

    /** Relative timing points over the full distance. */
    val relativeTiming: List<RelativeTiming.Point> get() = RelativeTiming.at(splits, totalM)

    /**
     * Pretty-printed with an indent of two spaces.
     */
    fun toJson(): String = toJsonObject().toString(2)

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("schema", "beep-sprint-run/1")
        put("resultLabel", "App-Measured")
        put("runId", runId)
        put("epochMs", epochMs)
        put("appVersion", appVersion)
        put("totalM", totalM)
        put("marksM", JSONArray(marksM))
        put("startVideoMs", startVideoMs)
        put("startSource", startSource.id)
        // False for both null and empty paths; an empty path is still written below as an empty
        // string rather than null.
        put("videoCaptured", !videoPath.isNullOrEmpty())
        put("videoPath", videoPath ?: JSONObject.NULL)
        put("arMetres", arMetres ?: JSONObject.NULL)
        put("tapeMetres", tapeMetres ?: JSONObject.NULL)
        put("reviewedByPerson", reviewedByPerson)
        put("calibration", calibration?.toJson() ?: JSONObject.NULL)
        put("footage", footage?.let {
            JSONObject().apply {
                put("widthPx", it.widthPx); put("heightPx", it.heightPx)
                put("fps", it.fps); put("durationMs", it.durationMs)
            }
        } ?: JSONObject.NULL)
        // Entries are sorted by ascending mark, so output order does not depend on crossing order.
        // Finite values are rounded to whole milliseconds (12.5 becomes 13, 12.4 becomes 12).
        // Infinite values become JSON null, which also avoids the put exception.
        put("splitUncertaintyMs", JSONArray().also { a ->
            splitUncertaintyMs.toSortedMap().forEach { (m, ms) ->
                a.put(JSONObject().apply {
                    put("markM", m)
                    put("plusMinusMs", if (ms.isInfinite()) JSONObject.NULL else Math.round(ms))
                })
            }
        })
        put("uncertaintyNote", "indicative ranges, not bounds; person-set marks assume +-1 frame per picked instant")
        put("crossings", JSONArray().also { a ->
            crossings.forEach {
                a.put(JSONObject().apply {
                    put("markM", it.markM); put("videoMs", it.videoMs)
                    put("source", it.source.id); put("humanReviewed", it.humanReviewed)
                })
            }
        })
        put("splits", JSONArray().also { a ->
            splits.forEach { a.put(JSONObject().apply { put("markM", it.markM); put("timeS", it.timeS) }) }
        })
        put("intervals", JSONArray().also { a ->
            intervals.forEach {
                a.put(JSONObject().apply {
                    put("fromM", it.fromM); put("toM", it.toM)
                    put("timeS", it.timeS); put("avgSpeedMs", it.avgSpeedMs); put("focus", it.focus)
                })
            }
        })
        // Written as null when the profile cannot be computed from the intervals.
        put("profileSummary", profile?.summary ?: JSONObject.NULL)
        put("reviewFlags", JSONArray(flags))
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(text: String): SprintRun {
            // Malformed text throws JSONException here. Every key read with a get call below is
            // required and throws when absent.
            val o = JSONObject(text)
            val marks = o.getJSONArray("marksM").let { a -> (0 until a.length()).map { a.getDouble(it) } }
            val crossings = o.getJSONArray("crossings").let { a ->
                (0 until a.length()).map { i ->
                    a.getJSONObject(i).let { c ->
                        SprintCrossing(
                            markM = c.getDouble("markM"),
                            videoMs = c.getLong("videoMs"),
                            source = CrossingSource.entries.firstOrNull { it.id == c.getString("source") }
                                ?: CrossingSource.MANUAL_TAP,
                            humanReviewed = c.getBoolean("humanReviewed"),
                        )
                    }
                }
            }
            // Schema, label and all derived arrays in the file are ignored. An unknown startSource
            // id falls back to GO_CUE, and a missing reviewedByPerson reads as false.
            return SprintRun(
                runId = o.getString("runId"),
                epochMs = o.getLong("epochMs"),
                appVersion = o.getString("appVersion"),
                totalM = o.getDouble("totalM"),
                marksM = marks,
                startVideoMs = o.getLong("startVideoMs"),
                startSource = StartSource.entries
                    .firstOrNull { it.id == o.getString("startSource") } ?: StartSource.GO_CUE,
                crossings = crossings,
                videoPath = if (o.isNull("videoPath")) null else o.getString("videoPath"),
                arMetres = readDouble(o, "arMetres"),
                tapeMetres = readDouble(o, "tapeMetres"),
                reviewedByPerson = o.optBoolean("reviewedByPerson", false),
                calibration = if (!o.isNull("calibration") && o.has("calibration"))
                    CalibrationRecord.fromJson(o.getJSONObject("calibration")) else null,
                footage = if (o.has("footage") && !o.isNull("footage")) o.getJSONObject("footage").let {
                    // Once footage is present, all four properties are required.
                    FootageInfo(
                        it.getInt("widthPx"), it.getInt("heightPx"),
                        it.getDouble("fps"), it.getLong("durationMs"),
                    )
                } else null,
            )
        }

        /**
         * isNull is true for both a missing key and an explicit JSON null, so either case yields
         * null.
         */
        private fun readDouble(o: JSONObject, k: String): Double? =
            if (o.isNull(k)) null else o.getDouble(k)
    }
}
