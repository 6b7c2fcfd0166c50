/*
 * Holds calibration points with their fit figures and converts the record to and from org.json
 * objects. The companion's of copies the fit values from a CourseCalibration, while toJson writes
 * NaN fit values as JSON null and fromJson turns null back into NaN. A missing fit therefore
 * survives a round trip.
 */
package com.pelbevio.beep.sprint

import org.json.JSONArray
import org.json.JSONObject

/**
 * The calibration record: what the map said, what the person entered, and how well
 * the line fits. **The distance input owns the truth**, the map is kept alongside as
 * an assist only.
 */
data class CalibrationRecord(
    val points: List<CalibrationPoint>,
    val imageWidthPx: Double,
    val rmsM: Double,
    val scaleRatio: Double,
    val warnings: List<String>,
) {
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("imageWidthPx", imageWidthPx)
            put("rmsM", if (rmsM.isNaN()) JSONObject.NULL else rmsM)
            put("scaleRatio", if (scaleRatio.isNaN()) JSONObject.NULL else scaleRatio)
            put("warnings", JSONArray(warnings))
            put("points", JSONArray().also { arr ->
                points.forEach { p ->
                    arr.put(JSONObject().apply {
                        // The points array keeps list order, and fromJson rebuilds the list in
                        // that same index order.
                        put("xPx", p.xPx); put("yPx", p.yPx); put("distM", p.distM)
                    })
                }
            })
            // The note is for readers of the stored JSON only; fromJson never reads it back.
            put("note", "distances entered by a person from cones/tape; map is an assist, tape owns the metre")
        }

    companion object {
        fun of(points: List<CalibrationPoint>, cal: CourseCalibration) =
            CalibrationRecord(points, cal.imageWidthPx, cal.rmsM, cal.scaleRatio, cal.warnings)

        /**
         * Throws JSONException if points, warnings, imageWidthPx or any point field is missing;
         * rmsM and scaleRatio may be null or absent, and either case becomes NaN.
         */
        fun fromJson(o: JSONObject): CalibrationRecord {
            val pts = o.getJSONArray("points")
            val warn = o.getJSONArray("warnings")
            return CalibrationRecord(
                points = (0 until pts.length()).map {
                    val p = pts.getJSONObject(it)
                    CalibrationPoint(p.getDouble("xPx"), p.getDouble("yPx"), p.getDouble("distM"))
                },
                imageWidthPx = o.getDouble("imageWidthPx"),
                rmsM = if (o.isNull("rmsM")) Double.NaN else o.getDouble("rmsM"),
                scaleRatio = if (o.isNull("scaleRatio")) Double.NaN else o.getDouble("scaleRatio"),
                warnings = (0 until warn.length()).map { warn.getString(it) },
            )
        }
    }
}
