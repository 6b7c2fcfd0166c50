package com.pelbevio.beep.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.Course
import com.pelbevio.beep.data.ProtocolPresets
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.ui.theme.BeepTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RunScreenTest {

    @Test
    fun runPlaysBeepsAndJudgesTwoAthletes() {
        // Tall enough that both athlete cards are composed under the sound settings.
        RuntimeEnvironment.setQualifiers("+h1600dp")
        // As RoomSetupScreen leaves the session.
        val ann = Athlete(name = "Ann", lane = 1)
        val bo = Athlete(name = "Bo", lane = 2)
        SessionState.course = Course(certifiedMetres = 20.0)
        SessionState.protocol = ProtocolPresets.leger1988
        SessionState.athletes = mutableListOf(ann, bo)
        SessionState.resetRun()
        var aborted = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BeepTheme { RunScreen(onFinished = {}, onAbort = { aborted = true }) } }
        val ui = ComposeDriver(activity)

        ui.click("Start run")
        val classicHash = SessionState.audioTrackHash!!
        // Level 1 at 8.5 km/h over 20 m: a beep every 72 / 8.5 = 8.47 s.
        ui.settle(26_000)
        assertTrue(ui.text(), ui.has("Level 1  ·  Shuttle 3  ·  8.5 km/h"))
        assertTrue(ui.has("Reached: L1/S3"))

        // Ann's card comes first; each change shows on her card at once.
        ui.click("Miss (late")
        assertTrue(ui.has("Encouragement 1"))
        ui.click("Miss (late")
        assertTrue(ui.has("PENDING HUMAN CONFIRM"))
        ui.click("Confirm out")
        assertTrue(ui.has("OUT (Miss (late / no foot on line))"))

        // Two more beeps move Bo on, not Ann; Bo's buttons are now the only ones.
        ui.settle(17_000)
        assertTrue(ui.has("Level 1  ·  Shuttle 5"))
        repeat(4) { ui.click("Turning short") }
        assertTrue(ui.has("DQ — 4 misses"))
        ui.click("Stop")

        assertTrue(aborted)
        assertEquals(1 to 3, ann.completedLevel to ann.completedShuttle)
        assertEquals(1 to 5, bo.completedLevel to bo.completedShuttle)
        assertEquals(
            listOf("run_start", "beep", "beep", "beep", "miss", "miss", "confirm_out", "beep", "beep") +
                List(4) { "turning_short" } + "run_stop",
            SessionState.evidenceLog.snapshot().map { it.type },
        )

        // Another sound makes another track.
        ui.click("High")
        ui.click("Start run")
        assertNotEquals(classicHash, SessionState.audioTrackHash)
        ui.click("Stop")
    }
}
