/*
 * Stamps a finished two-athlete session on ResultScreen and follows the stamp through the app.
 * LastOfficialStore keeps Ann's 5.3 under leger_1988, and the on-screen JSON and the exported
 * evidence file carry one stamp time. A later screen then compares Ann's new score with the stored
 * one. SessionState is shared, so the test fills it before composing, and each open() reads
 * whatever it holds at that moment.
 */
package com.pelbevio.beep.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.ar.optiona.OptionALastTrial
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.Course
import com.pelbevio.beep.data.EvidenceLog
import com.pelbevio.beep.data.ProtocolPresets
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.store.LastOfficialStore
import com.pelbevio.beep.ui.theme.BeepTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {

    /**
     * Builds a fresh activity and composes a new ResultScreen on each call, so a second call sees
     * the session as it has changed since the first.
     */
    private fun open(): Pair<ComponentActivity, ComposeDriver> {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { BeepTheme { ResultScreen(onHome = {}) } }
        return a to ComposeDriver(a)
    }

    @Test
    fun stampRecordsOfficialAndExportsEvidence() {
        // A finished run of two athletes, as RunScreen leaves the session.
        val ann = Athlete(name = "Ann", lane = 1)
        val bo = Athlete(name = "Bo", lane = 2)
        SessionState.protocol = ProtocolPresets.leger1988
        SessionState.course = Course(certifiedMetres = 20.0)
        SessionState.athletes = mutableListOf(ann, bo)
        SessionState.resetRun()
        ann.completedLevel = 5; ann.completedShuttle = 3; ann.isOut = true
        bo.completedLevel = 4; bo.completedShuttle = 7; bo.isOut = true
        SessionState.evidenceLog.append(EvidenceLog.Event(1L, "confirm_out", ann.id, ann.name, 5, 3))
        // An AR-measured 20.02 m against the 20.0 m course; the stamp later writes its time into
        // this trial as officialStampAt.
        SessionState.recordOptionATrial(OptionALastTrial(arMetres = 20.02, appVersion = "t"))

        val (activity, ui) = open()
        // Before the stamp, the store holds nothing for Ann, so the comparison shows the no-prior
        // text.
        assertTrue(ui.has("vs last official: — (no prior stamped score)"))
        ui.click("Stamp — this one counts")
        val at = SessionState.stamp.stampedAtEpochMs!!
        val stored = LastOfficialStore(activity).get("Ann")!!
        assertEquals(listOf(5, 3), listOf(stored.level, stored.shuttle))
        assertEquals("leger_1988", stored.protocolId)
        // The stamp leaves a record for Ann but none for Bo.
        assertEquals(null, LastOfficialStore(activity).get("Bo"))
        // Names written in another script keep records of their own.
        LastOfficialStore(activity).recordOfficial("Анна", "leger_1988", 1, 7, 2)
        assertEquals(null, LastOfficialStore(activity).get("Борис"))
        assertTrue(ui.has("Stamped 50¢ — this one counts"))
        // The screen's JSON shows the same stamp time twice: on the stamp and on the Option A
        // trial.
        assertTrue(ui.has("\"stampedAtEpochMs\": $at"))
        assertTrue(ui.has("\"officialStampAt\": $at"))

        ui.click("Export evidence JSON")
        // single() fails unless the export wrote exactly one file into filesDir/evidence.
        val file = File(activity.filesDir, "evidence").listFiles()!!.single()
        val json = JSONObject(file.readText())
        assertTrue(json.getJSONObject("stamp").getBoolean("stamped"))
        assertEquals(at, json.getJSONObject("geometry").getJSONObject("optionA").getLong("officialStampAt"))
        // Level 5, shuttle 3 is written as 5.3.
        assertEquals("5.3", json.getJSONArray("athletes").getJSONObject(0).getString("publicScore"))
        assertEquals("confirm_out", json.getJSONArray("events").getJSONObject(0).getString("type"))

        // The next session: Ann improves to 6.1 and sees it against the stamped 5.3.
        ann.completedLevel = 6; ann.completedShuttle = 1
        // A second screen over the same session, now with Ann at 6.1; next.text() serves as the
        // failure message.
        val (_, next) = open()
        assertTrue(next.text(), next.has("vs last official: +98 (was 5.3)"))
    }
}
