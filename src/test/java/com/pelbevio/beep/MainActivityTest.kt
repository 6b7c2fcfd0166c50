/*
 * Walks the whole app in one Robolectric run with ComposeDriver. It goes through protocols, course
 * certification (an empty distance is refused first), room setup with two claimed lanes, a timed
 * run and its results. It checks both the text on screen and the SessionState singleton that the
 * screens fill.
 */
package com.pelbevio.beep

import com.pelbevio.beep.data.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun walkFromSprintHomeThroughARunToResults() {
        // Makes the screen much taller so more of each long screen is laid out at once, because
        // the driver can only find nodes that exist in the semantics tree.
        RuntimeEnvironment.setQualifiers("+h1600dp")
        val ui = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())

        ui.click("Browse protocols")
        assertTrue(ui.has("Start continuous AR measure"))

        ui.click("Certify Course")
        ui.type("Certified metres", "")
        ui.click("Save certified course → train Preview")
        assertTrue(ui.has("Enter a positive certified tape/laser distance in metres."))
        ui.type("Certified metres", "20")
        ui.click("Save certified course → train Preview")
        assertTrue(ui.text(), ui.has("Certified course: 20.00 m"))

        ui.click("Start Room")
        ui.click("Continue")
        repeat(4) { ui.click("−") }
        ui.type("Lane 1 — claimed name (required)", "Ana")
        ui.type("Lane 2 — claimed name (required)", "Ben")
        ui.click("Claim & continue to run")
        assertEquals(listOf("Ana", "Ben"), SessionState.athletes.map { it.name })

        ui.click("Start run")
        // The looper clock advances 12 s, and a short real sleep follows, so the run's timed work
        // can proceed before Stop.
        ui.settle(12_000)
        ui.click("Stop")
        assertTrue(ui.text(), ui.has("Results"))
        // If the name is missing, the message argument prints the evidence log.
        assertTrue(SessionState.evidenceLog.toString(), ui.has("Ana"))
    }
}
