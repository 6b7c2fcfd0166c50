package com.pelbevio.beep.judging

import com.pelbevio.beep.judging.ConsecutiveMissRules.AthleteFailState
import org.junit.Assert.assertEquals
import org.junit.Test

class ConsecutiveMissRulesTest {

    /** (pendingHumanConfirm, writeUpRequired, disqualified) for a state. */
    private fun flags(s: AthleteFailState) = Triple(s.pendingHumanConfirm, s.writeUpRequired, s.disqualified)

    @Test
    fun failStateRules() {
        assertEquals(Triple(false, false, false), flags(AthleteFailState.of(1, false)))
        assertEquals(Triple(true, false, false), flags(AthleteFailState.of(2, false)))
        assertEquals(Triple(true, true, false), flags(AthleteFailState.of(3, false)))
        assertEquals(Triple(true, true, true), flags(AthleteFailState.of(4, false)))
        // Once out nothing is pending; the miss count still ranks write-up and DQ.
        assertEquals(Triple(false, false, false), flags(AthleteFailState.of(2, true)))
        assertEquals(Triple(false, true, true), flags(AthleteFailState.of(4, true)))
        // The streak grows only while in play, and a good touch resets it.
        assertEquals(2, ConsecutiveMissRules.afterMiss(1, alreadyOut = false))
        assertEquals(1, ConsecutiveMissRules.afterMiss(1, alreadyOut = true))
        assertEquals(0, ConsecutiveMissRules.afterConfirmOk(alreadyOut = false))
    }
}
