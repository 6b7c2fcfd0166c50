/*
 * Holds one measurement trial, pairing an AR distance with an optional tape-measured reference
 * plus notes, tracking-loss events, phase timings, video and overlay artefacts and two optional
 * nested snapshots. toJson turns it into an indented JSON string. Error figures are not stored on
 * the record; they are worked out during serialization from arMetres and tapeMetres through
 * OptionATrialSummary and OptionAMath.
 */
package com.pelbevio.beep.ar.optiona

import org.json.JSONArray
import org.json.JSONObject

data class OptionATrialLog(
    val trialId: String,
    val deviceModel: String,
    val arMetres: Double,
    val tapeMetres: Double? = null,
    val percentError: Double? = null,
    val surfaceNote: String? = null,
    val lightingNote: String? = null,
    val setbackNote: String? = null,
    val trackingEvents: List<TrackingLossEvent> = emptyList(),
    val phaseTimings: Map<String, Long> = emptyMap(),
    val appVersion: String,
    val label: String = LABEL_APP_MEASURED,
    val bakedScreenA: Pair<Float, Float>? = null,
    val bakedScreenB: Pair<Float, Float>? = null,
    val videoCaptured: Boolean = false,
    val videoPath: String? = null,
    val parkRecordingDurationMs: Long? = null,
    val videoByteLength: Long? = null,
    val overlayBurnedIn: Boolean = false,
    val overlayBakePath: String? = null,
    val overlayStillPath: String? = null,
    val overlayBurnedPath: String? = null,
    val lineTouchAssist: LineTouchAssistSnapshot? = null,
    val endOnPark: EndOnParkSnapshot? = null,
) {
    companion object {
        const val LABEL_APP_MEASURED = "App-Measured"
    }

    /**
     * Some absent values are written as explicit JSON null via JSONObject.NULL, and others are
     * passed straight to put. For org.json, putting a plain Kotlin null removes the key, so
     * tapeMetres and the three notes simply drop out of the output when null.
     */
    fun toJson(): String {
        val root = JSONObject()
        root.put("trialId", trialId)
        root.put("deviceModel", deviceModel)
        root.put("arMetres", arMetres)
        root.put("tapeMetres", tapeMetres)
        // NaN is written as explicit null rather than handed to put, since org.json rejects
        // non-finite numbers.
        if (percentError != null && !percentError.isNaN()) {
            root.put("percentError", percentError)
        } else {
            root.put("percentError", JSONObject.NULL)
        }
        root.put("surfaceNote", surfaceNote)
        root.put("lightingNote", lightingNote)
        root.put("setbackNote", setbackNote)
        root.put("appVersion", appVersion)
        root.put("label", label)
        root.put("videoCaptured", videoCaptured)
        root.put("videoPath", videoPath ?: JSONObject.NULL)
        root.put("parkRecordingDurationMs", parkRecordingDurationMs ?: JSONObject.NULL)
        root.put("videoByteLength", videoByteLength ?: JSONObject.NULL)
        root.put("overlayBurnedIn", overlayBurnedIn)
        root.put("overlayBakePath", overlayBakePath ?: JSONObject.NULL)
        root.put("overlayStillPath", overlayStillPath ?: JSONObject.NULL)
        root.put("overlayBurnedPath", overlayBurnedPath ?: JSONObject.NULL)
        // Written on every record, even without a tape value, so readers always see the threshold
        // that withinPassBar was judged against.
        root.put("passBarMetres", OptionAMath.DEFAULT_MAX_ABS_ERROR_M)
        // Without a tape reading, absErrorMetres is an explicit null and withinPassBar is left out
        // entirely.
        if (tapeMetres != null) {
            root.put("absErrorMetres", OptionATrialSummary.absErrorMetres(arMetres, tapeMetres))
            root.put("withinPassBar", OptionAMath.withinPassBar(arMetres, tapeMetres))
        } else {
            root.put("absErrorMetres", JSONObject.NULL)
        }

        // Each event becomes one object with its outcome written as the enum constant's name;
        // phase is added only when it is non-null and non-blank.
        val eventsArr = JSONArray()
        for (e in trackingEvents) {
            val o = JSONObject()
                .put("timestampEpochMs", e.timestampEpochMs)
                .put("reason", e.reason)
                .put("durationMs", e.durationMs)
                .put("outcome", e.outcome.name)
            if (!e.phase.isNullOrBlank()) {
                o.put("phase", e.phase)
            }
            eventsArr.put(o)
        }
        root.put("trackingEvents", eventsArr)

        // Copies the timings map key for key into a nested object, so an empty map yields {}.
        val timings = JSONObject()
        for ((k, v) in phaseTimings) {
            timings.put(k, v)
        }
        root.put("phaseTimings", timings)

        // Each screen point is written as an {x, y} object; a null pair leaves that key out rather
        // than writing null.
        if (bakedScreenA != null) root.put("bakedScreenA", JSONObject().put("x", bakedScreenA.first).put("y", bakedScreenA.second))
        if (bakedScreenB != null) root.put("bakedScreenB", JSONObject().put("x", bakedScreenB.first).put("y", bakedScreenB.second))
        if (lineTouchAssist != null) {
            root.put(
                "lineTouchAssist",
                JSONObject().put("nearStatus", lineTouchAssist.nearStatus)
                    .put("farStatus", lineTouchAssist.farStatus)
                    .put("note", lineTouchAssist.note)
                    .put("thresholdPreset", lineTouchAssist.thresholdPreset)
                    .put("hitRadiusPx", lineTouchAssist.hitRadiusPx)
                    .put("shortZoneDepthPx", lineTouchAssist.shortZoneDepthPx)
                    .put("shortZoneLateralPx", lineTouchAssist.shortZoneLateralPx)
                    .put("lineHalfLengthPx", lineTouchAssist.lineHalfLengthPx),
            )
        }
        if (endOnPark != null) {
            val eop = JSONObject()
                .put("poseKind", endOnPark.poseKind)
                .put("nearEnd", endOnPark.nearEnd)
                .put("nearVisible", endOnPark.nearVisible)
                .put("farVisible", endOnPark.farVisible)
                .put("courseVerticality", endOnPark.courseVerticality)
            // Unlike most optional values in the nested objects, a missing hint is still written
            // as an explicit null, so the key is always present inside endOnPark.
            if (endOnPark.hint != null) eop.put("hint", endOnPark.hint) else eop.put("hint", JSONObject.NULL)
            root.put("endOnPark", eop)
        }
        // Pretty-prints with two-space indentation.
        return root.toString(2)
    }
}
