/*
 * Collects timestamped run events in a lock-guarded list and turns them, together with the
 * protocol, course, athletes and an optional Option A trial, into one indented JSON export. During
 * a run, callers add events with append, can read a copy with snapshot, or can empty the list with
 * clear. They call toJson to build the export, and toJson reads the events through snapshot, so
 * appends made while it runs don't change its output. Fixed flags and notes in the export mark VO2
 * values as derived only and judging as human-confirmed with no automatic disqualification.
 */
package com.pelbevio.beep.data

import com.pelbevio.beep.ar.optiona.OptionALastTrial
import org.json.JSONArray
import org.json.JSONObject

/** Session evidence (miss events) collected during a run and exported as JSON. */
class EvidenceLog {

  /**
   * One logged event. Every field except epochMs and type may be null, and a null field is left
   * out of the export, because org.json's put removes a key whose value is null.
   */
  data class Event(
    val epochMs: Long,
    val type: String,
    val athleteId: String? = null,
    val athleteName: String? = null,
    val level: Int? = null,
    val shuttle: Int? = null,
    val note: String? = null,
    /** Reserved: local clip / content URI. */
    val clipUri: String? = null,
    /** Reserved: MediaStore id/path placeholder. */
    val clipMediaStorePlaceholder: String? = null,
  )

  /**
   * Always accessed under its own monitor in append, snapshot and clear, so a mutation from one
   * thread never interleaves with a copy on another.
   */
  private val events = mutableListOf<Event>()

  fun append(e: Event) {
    synchronized(events) { events.add(e) }
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate it while other threads keep
   * appending without risking a concurrent-modification failure.
   */
  fun snapshot(): List<Event> = synchronized(events) { events.toList() }

  fun clear() {
    synchronized(events) { events.clear() }
  }

  /**
   * Builds the whole export in one pass and pretty-prints it with two-space indentation.
   * exportedAtEpochMs is read from the clock at call time, so two exports of the same run differ
   * in that field.
   */
  fun toJson(
    protocol: Protocol,
    course: Course,
    athletes: List<Athlete>,
    audioTrackHash: String? = null,
    stamp: StampRecord = StampRecord(),
    appVersion: String = "0.1.0",
    optionATrial: OptionALastTrial? = null,
  ): String {
    val root = JSONObject()
    root.put("product", "Beep")
    root.put("site", "https://beep.example")
    root.put("appVersion", appVersion)
    root.put("exportedAtEpochMs", System.currentTimeMillis())
    root.put(
      "protocol",
      JSONObject()
        .put("id", protocol.id)
        .put("displayName", protocol.displayName)
        .put("startKmh", protocol.startKmh)
        .put("incrementKmhPerMin", protocol.incrementKmhPerMin)
        .put("levelDurationSec", protocol.levelDurationSec)
        .put("secondLevelKmh", protocol.secondLevelKmh)
        .put("scoringLabel", protocol.scoringLabel)
        .put("failRuleNotes", protocol.failRuleNotes)
        .put("publicScore", "level+shuttle (or protocol scoringLabel)")
        .put("vo2DerivedOnly", true),
    )
    val geom = JSONObject()
      .put("courseId", course.id)
      .put("certifiedMetres", course.certifiedMetres)
      .put("arEstimatedMetres", course.arEstimatedMetres)
      .put("imuEstimatedMetres", course.imuEstimatedMetres)
      .put("lineAPlaced", course.lineAPlaced)
      .put("lineBPlaced", course.lineBPlaced)
      .put("notes", course.notes)
      .put("gpsUsed", false)
      .put("officialMetreSource", "tape_or_laser_certified")
    // The optionA block is added only when a trial is passed; otherwise geometry has no optionA
    // key at all.
    if (optionATrial != null) geom.put("optionA", optionAToJson(optionATrial))
    root.put("geometry", geom)
    root.put(
      "audio",
      JSONObject()
        .put("owner", "app_device_speaker")
        .put("hashAlg", "SHA-256")
        .put("hashKind", "generated_schedule_v1")
        .put("trackHash", audioTrackHash),
    )
    root.put(
      "stamp",
      JSONObject()
        .put("stamped", stamp.stamped)
        .put("stampedAtEpochMs", stamp.stampedAtEpochMs)
        .put("paymentNote", stamp.paymentNote)
        .put("amountLabel", "50¢"),
    )
    val aths = JSONArray()
    for (a in athletes) {
      // A null estimate becomes JSONObject.NULL below, so vo2maxDerived stays present as an
      // explicit null instead of being dropped.
      val ml = Vo2max.estimateForAthlete(a.completedLevel)
      // publicScore joins level and shuttle with a dot. For example, level 8 and shuttle 3 give
      // "8.3", or "laps≈8.3" when scoringLabel contains "pacer" in any letter case.
      aths.put(
        JSONObject()
          .put("id", a.id)
          .put("name", a.name)
          .put("lane", a.lane)
          .put("bib", a.bib)
          .put("completedLevel", a.completedLevel)
          .put("completedShuttle", a.completedShuttle)
          .put("isOut", a.isOut)
          .put("consecutiveMisses", a.consecutiveMisses)
          .put("scoringLabel", protocol.scoringLabel)
          .put(
            "publicScore",
            if (protocol.scoringLabel.contains("PACER", ignoreCase = true)) {
              "laps≈${a.completedLevel}.${a.completedShuttle}"
            } else {
              "${a.completedLevel}.${a.completedShuttle}"
            },
          )
          .put(
            "vo2maxDerived",
            ml?.let {
              JSONObject()
                .put("mlPerKgMin", it)
                .put("ageFixed", Vo2max.ADULT_AGE_DEFAULT)
                .put("note", "Derived only — not the public score")
            } ?: JSONObject.NULL,
          ),
      )
    }
    // The same JSONArray instance is written under both identity and athletes, so the two keys
    // carry identical content.
    root.put("identity", aths)
    root.put("athletes", aths)
    val ev = JSONArray()
    for (e in snapshot()) {
      ev.put(
        JSONObject()
          .put("epochMs", e.epochMs)
          .put("type", e.type)
          .put("athleteId", e.athleteId)
          .put("athleteName", e.athleteName)
          .put("level", e.level)
          .put("shuttle", e.shuttle)
          .put("note", e.note)
          .put("clipUri", e.clipUri)
          .put("clipMediaStorePlaceholder", e.clipMediaStorePlaceholder),
      )
    }
    // failureEvents and events likewise share one array built from the snapshot.
    root.put("failureEvents", ev)
    root.put("events", ev)
    root.put(
      "judging",
      JSONObject()
        .put("mode", "assist_human_confirm_v1")
        .put("autoDq", false)
        .put("failRule", "two_consecutive_misses_foot_on_line")
        .put(
          "notes",
          "NO unsupervised auto-DQ. Miss clip hooks reserved. Do not claim millisecond DQ from 30 fps video.",
        )
        .put("fpsHonesty", "assist_timestamps_only_no_ms_dq_from_30fps"),
    )
    return root.toString(2)
  }

  /**
   * Unlike the event fields in toJson, each nullable trial field is written as JSONObject.NULL so
   * that its key stays present. percentError also maps NaN to null, because org.json rejects NaN
   * numbers with a JSONException. A blank label falls back to "App-Measured".
   */
  companion object {
    /** Assist-only Option A block (never Official/Certified). */
    fun optionAToJson(trial: OptionALastTrial): JSONObject =
      JSONObject()
        .put("label", trial.label.ifBlank { "App-Measured" })
        .put("arMetres", trial.arMetres)
        .put("tapeMetres", trial.tapeMetres ?: JSONObject.NULL)
        .put("withinPassBar", trial.withinPassBar ?: JSONObject.NULL)
        .put("percentError", trial.percentError?.takeIf { !it.isNaN() } ?: JSONObject.NULL)
        .put("surfaceNote", trial.surfaceNote ?: JSONObject.NULL)
        .put("lightingNote", trial.lightingNote ?: JSONObject.NULL)
        .put("setbackNote", trial.setbackNote ?: JSONObject.NULL)
        .put("videoPath", trial.videoPath ?: JSONObject.NULL)
        .put("trialJsonPath", trial.trialJsonPath ?: JSONObject.NULL)
        .put("overlayStillPath", trial.overlayStillPath ?: JSONObject.NULL)
        .put("overlayBakePath", trial.overlayBakePath ?: JSONObject.NULL)
        .put("overlayBurnedPath", trial.overlayBurnedPath ?: JSONObject.NULL)
        .put("overlayBurnedIn", trial.overlayBurnedIn)
        .put("lineTouchNearStatus", trial.lineTouchNearStatus ?: JSONObject.NULL)
        .put("lineTouchThresholdPreset", trial.lineTouchThresholdPreset ?: JSONObject.NULL)
        .put("endOnParkPoseKind", trial.endOnParkPoseKind ?: JSONObject.NULL)
        .put("appVersion", trial.appVersion)
        .put("officialStampAt", trial.officialStampAt ?: JSONObject.NULL)
        .put("assistOnly", true)
        .put("note", "App-Measured assist — never Official/Certified")
  }
}
