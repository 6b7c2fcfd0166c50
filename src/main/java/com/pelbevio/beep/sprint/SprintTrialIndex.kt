package com.pelbevio.beep.sprint

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ONE consolidated sprint trial-comparison index (`sprint_trial_index.json`): every saved sprint run as
 * a comparable row, rebuilt as a whole document on each append so it stays valid JSON.
 *
 * Carries per-split times, interval times between consecutive splits, average speeds (m/s) per
 * interval, a descriptive profile summary, and a resultLabel of "App-Measured".
 */
object SprintTrialIndex {
    const val FILE_NAME = "sprint_trial_index.json"
    const val SCHEMA = "beep-sprint-trial-index/1"

    /** One run as a comparable row. */
    @Throws(JSONException::class)
    fun row(run: SprintRun): JSONObject = JSONObject().apply {
        put("runId", run.runId)
        put("epochMs", run.epochMs)
        put("appVersion", run.appVersion)
        put("totalM", run.totalM)
        put("marksM", JSONArray(run.marksM))
        put("splits", JSONArray().apply {
            for (s in run.splits) put(JSONObject().apply {
                put("markM", s.markM)
                put("timeS", s.timeS)
            })
        })
        put("intervals", JSONArray().apply {
            for (i in run.intervals) put(JSONObject().apply {
                put("fromM", i.fromM)
                put("toM", i.toM)
                put("timeS", i.timeS)
                put("avgSpeedMs", i.avgSpeedMs)
            })
        })
        // org.json drops a key put with null, so JSONObject.NULL keeps these keys present in every
        // row.
        put("profileSummary", run.profile?.summary ?: JSONObject.NULL)
        put("startSource", run.startSource.id)
        // Only whether a video exists is recorded, never its path.
        put("videoCaptured", !run.videoPath.isNullOrEmpty())
        put("reviewedByPerson", run.reviewedByPerson)
        put("arMetres", run.arMetres ?: JSONObject.NULL)
        put("tapeMetres", run.tapeMetres ?: JSONObject.NULL)
        put("resultLabel", "App-Measured")
    }

    /**
     * The index with [run] appended/replaced as a row and the schema + result line wrapped around it.
     * [existing] is the prior index JSON (or null to start fresh); any prior row for the same run id is
     * dropped first so re-saving never duplicates.
     */
    fun append(existing: String?, run: SprintRun): String {
        val rows = JSONArray()
        // Unparseable prior or missing rows -> rebuild from this run.
        val prior = try {
            // A null prior becomes "", which throws. That throw, bad JSON, and a missing or
            // non-array "rows" are all caught and start a fresh index.
            JSONObject(existing.orEmpty()).getJSONArray("rows")
        } catch (_: Throwable) {
            null
        }
        if (prior != null) {
            for (i in 0 until prior.length()) {
                // This read is outside the try, so a non-object entry in "rows" throws out of
                // append.
                val row = prior.getJSONObject(i)
                // Rows for other runs keep their order. A re-saved run loses its old position.
                if (row.optString("runId") != run.runId) rows.put(row)
            }
        }
        // The current run is always the last row.
        rows.put(row(run))
        return JSONObject().apply {
            put("schema", SCHEMA)
            put("resultLabel", "App-Measured")
            put("note", "App-Measured, person-reviewable splits. Not official. No auto-DQ.")
            put("rows", rows)
        }.toString(2)
    }

    /** A readable caption summarising the index for sharing. */
    fun shareCaption(rowCount: Int): String =
        "Beep sprint App-Measured trial index ($FILE_NAME), $rowCount run(s). " +
            "Each row: per-split times, interval times, average speeds and a descriptive profile from ONE run. " +
            "Splits are reviewable and not auto-judged; no auto-DQ; confirm course length with tape."
}
