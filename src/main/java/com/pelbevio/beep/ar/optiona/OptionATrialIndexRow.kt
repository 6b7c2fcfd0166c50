/*
 * Holds one trial's measurement record and converts it to and from an org.json JSONObject, keeping
 * unknown values as JSON null instead of invented defaults. toJsonObject writes each field
 * (phaseTimings only when non-empty) and normalises the burned-overlay pair, negative counters and
 * blank strings on the way out. fromJsonObject reads the fields back through small helpers that
 * turn a missing key, JSON null, NaN or blank string into null. The burned-overlay, non-negative
 * counter and label rules are applied in both directions, so a row read back from JSON still keeps
 * them.
 */
package com.pelbevio.beep.ar.optiona

import org.json.JSONObject

/**
 * One row of the Option A trial index.
 *
 * Tape / error / percent stay null until known and are written as JSON null rather than `0.0`.
 */
data class OptionATrialIndexRow(
    val trialId: String,
    val exportedAtEpochMs: Long,
    val arMetres: Double,
    val tapeMetres: Double? = null,
    val absErrorMetres: Double? = null,
    val withinPassBar: Boolean? = null,
    val percentError: Double? = null,
    val surfaceNote: String? = null,
    val lightingNote: String? = null,
    val setbackNote: String? = null,
    val videoCaptured: Boolean = false,
    val videoPath: String? = null,
    val trialJsonPath: String? = null,
    val parkRecordingDurationMs: Long? = null,
    val videoByteLength: Long? = null,
    /** Preset name as a string. */
    val lineTouchThresholdPreset: String? = null,
    /** Status name as a string. */
    val lineTouchNearStatus: String? = null,
    val overlayStillPath: String? = null,
    val overlayBakePath: String? = null,
    /** Serialized as true only when [overlayBurnedPath] is non-blank. */
    val overlayBurnedIn: Boolean = false,
    val overlayBurnedPath: String? = null,
    /** Clamped to at least 0 when written and read. */
    val trackingLossRemeasureCount: Int = 0,
    /** Clamped to at least 0 when written and read. */
    val trackingLossRecoveredCount: Int = 0,
    val endOnParkPoseKind: String? = null,
    val endOnParkNearEnd: String? = null,
    val endOnParkCourseVerticality: Float? = null,
    /** Written as null when blank. */
    val deviceModel: String? = null,
    /**
     * Optional timing map in milliseconds; only written when not empty. Negative values are dropped when read.
     */
    val phaseTimings: Map<String, Long> = emptyMap(),
    val appVersion: String,
    /** Falls back to `App-Measured` when blank. */
    val label: String = "App-Measured",
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("trialId", trialId)
        put("exportedAtEpochMs", exportedAtEpochMs)
        put("arMetres", arMetres)
        put("tapeMetres", tapeMetres ?: JSONObject.NULL)
        put("absErrorMetres", absErrorMetres ?: JSONObject.NULL)
        put("withinPassBar", withinPassBar ?: JSONObject.NULL)
        put(
            "percentError",
            if (percentError == null || percentError.isNaN()) {
                JSONObject.NULL
            } else {
                percentError
            },
        )
        put("surfaceNote", surfaceNote ?: JSONObject.NULL)
        put("lightingNote", lightingNote ?: JSONObject.NULL)
        put("setbackNote", setbackNote ?: JSONObject.NULL)
        put("videoCaptured", videoCaptured)
        put("videoPath", videoPath ?: JSONObject.NULL)
        put("trialJsonPath", trialJsonPath ?: JSONObject.NULL)
        put("parkRecordingDurationMs", parkRecordingDurationMs ?: JSONObject.NULL)
        put("videoByteLength", videoByteLength ?: JSONObject.NULL)
        put("lineTouchThresholdPreset", lineTouchThresholdPreset ?: JSONObject.NULL)
        put("lineTouchNearStatus", lineTouchNearStatus ?: JSONObject.NULL)
        put("overlayStillPath", overlayStillPath ?: JSONObject.NULL)
        put("overlayBakePath", overlayBakePath ?: JSONObject.NULL)
        // Invariant: burned-in flag is only true when [overlayBurnedPath] is non-blank.
        val honestPath = overlayBurnedPath?.takeIf { it.isNotBlank() }
        // Example: overlayBurnedIn = true with overlayBurnedPath = "  " gives honestPath = null,
        // so the row is written as overlayBurnedIn false and overlayBurnedPath null.
        val honestBurned = overlayBurnedIn && honestPath != null
        put("overlayBurnedIn", honestBurned)
        put("overlayBurnedPath", honestPath ?: JSONObject.NULL)
        // A negative count such as -3 is written as 0. fromJsonObject clamps again when reading.
        put("trackingLossRemeasureCount", trackingLossRemeasureCount.coerceAtLeast(0))
        put("trackingLossRecoveredCount", trackingLossRecoveredCount.coerceAtLeast(0))
        put("endOnParkPoseKind", endOnParkPoseKind ?: JSONObject.NULL)
        put("endOnParkNearEnd", endOnParkNearEnd ?: JSONObject.NULL)
        put(
            "endOnParkCourseVerticality",
            endOnParkCourseVerticality?.toDouble() ?: JSONObject.NULL,
        )
        // A blank model is written as null. The reader also maps blank strings to null.
        put("deviceModel", deviceModel?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        // When the map is empty, the key is left out entirely. parsePhaseTimingsMap treats an
        // absent key as an empty map.
        if (phaseTimings.isNotEmpty()) {
            val timings = JSONObject()
            for ((k, v) in phaseTimings) {
                timings.put(k, v)
            }
            put("phaseTimings", timings)
        }
        put("appVersion", appVersion)
        // The blank-label fallback is the same one fromJsonObject applies, so either side yields
        // App-Measured.
        put("label", label.ifBlank { "App-Measured" })
    }

    /**
     * Parsing lives here so that callers can rebuild a row from a stored JSONObject without an
     * instance.
     */
    companion object {
        private fun JSONObject.optNullableString(key: String): String? =
            if (!has(key) || isNull(key)) null else optString(key, "").takeIf { it.isNotBlank() }

        private fun JSONObject.optNullableDouble(key: String): Double? {
            if (!has(key) || isNull(key)) return null
            // The NaN default catches both a stored NaN and a value optDouble cannot read as a
            // number; both become null.
            val d = optDouble(key, Double.NaN)
            return if (d.isNaN()) null else d
        }

        private fun JSONObject.optNullableBoolean(key: String): Boolean? =
            if (!has(key) || isNull(key)) null else optBoolean(key, false)

        private fun JSONObject.optNullableLong(key: String): Long? =
            if (!has(key) || isNull(key)) null else optLong(key)

        fun fromJsonObject(o: JSONObject): OptionATrialIndexRow {
            val burnedPath = o.optNullableString("overlayBurnedPath")
            val burnedInRaw = o.optBoolean("overlayBurnedIn", false)
            // The burned flag is read as true only when a non-blank path was also read. For
            // example, {"overlayBurnedIn":true} with no path gives false.
            val burnedIn = burnedInRaw && burnedPath != null
            // The non-nullable fields fall back instead of failing: trialId and appVersion become
            // "", exportedAtEpochMs becomes 0 and arMetres becomes 0.0.
            return OptionATrialIndexRow(
                trialId = o.optString("trialId", ""),
                exportedAtEpochMs = o.optLong("exportedAtEpochMs", 0L),
                arMetres = o.optDouble("arMetres", 0.0),
                tapeMetres = o.optNullableDouble("tapeMetres"),
                absErrorMetres = o.optNullableDouble("absErrorMetres"),
                withinPassBar = o.optNullableBoolean("withinPassBar"),
                percentError = o.optNullableDouble("percentError"),
                surfaceNote = o.optNullableString("surfaceNote"),
                lightingNote = o.optNullableString("lightingNote"),
                setbackNote = o.optNullableString("setbackNote"),
                videoCaptured = o.optBoolean("videoCaptured", false),
                videoPath = o.optNullableString("videoPath"),
                trialJsonPath = o.optNullableString("trialJsonPath"),
                parkRecordingDurationMs = o.optNullableLong("parkRecordingDurationMs"),
                videoByteLength = o.optNullableLong("videoByteLength"),
                lineTouchThresholdPreset = o.optNullableString("lineTouchThresholdPreset"),
                lineTouchNearStatus = o.optNullableString("lineTouchNearStatus"),
                overlayStillPath = o.optNullableString("overlayStillPath"),
                overlayBakePath = o.optNullableString("overlayBakePath"),
                overlayBurnedIn = burnedIn,
                overlayBurnedPath = burnedPath,
                trackingLossRemeasureCount = o.optInt("trackingLossRemeasureCount", 0).coerceAtLeast(0),
                trackingLossRecoveredCount = o.optInt("trackingLossRecoveredCount", 0).coerceAtLeast(0),
                endOnParkPoseKind = o.optNullableString("endOnParkPoseKind"),
                endOnParkNearEnd = o.optNullableString("endOnParkNearEnd"),
                endOnParkCourseVerticality = o.optNullableDouble("endOnParkCourseVerticality")?.toFloat(),
                deviceModel = o.optNullableString("deviceModel"),
                phaseTimings = parsePhaseTimingsMap(o),
                appVersion = o.optString("appVersion", ""),
                label = o.optString("label", "App-Measured").ifBlank {
                    "App-Measured"
                },
            )
        }

        private fun parsePhaseTimingsMap(o: JSONObject): Map<String, Long> {
            if (!o.has("phaseTimings") || o.isNull("phaseTimings")) return emptyMap()
            // A phaseTimings value that is not an object, such as an array or a number, yields an
            // empty map.
            val obj = o.optJSONObject("phaseTimings") ?: return emptyMap()
            // LinkedHashMap keeps the entries in the order the JSONObject's keys() iterator
            // returns them.
            val out = LinkedHashMap<String, Long>()
            obj.keys().forEach { k ->
                if (!obj.isNull(k)) {
                    // The -1 default means that unreadable values are dropped together with
                    // negative ones. For example, {"scan":120,"fit":-5,"x":"abc"} gives
                    // {scan=120}.
                    val v = obj.optLong(k, -1L)
                    if (v >= 0L) out[k] = v
                }
            }
            return out
        }
    }
}
