package com.pelbevio.beep.timing

import com.pelbevio.beep.data.ProtocolPresets
import org.junit.Assert.assertEquals
import org.junit.Test

class ShuttleTimingTest {

    @Test
    fun leger1988ScheduleRunsLevelsBackToBack() {
        // An unknown stored id falls back to the default, Léger 1988.
        val schedule = ShuttleTiming.buildSchedule(ProtocolPresets.byId("gone"))
        val perLevel = schedule.groupBy { it.level }
        assertEquals(21, perLevel.size)
        // 20 m at 8.5, 9.0, 9.5, 10.0 km/h: 8.47, 8.0, 7.58, 7.2 s, so 7, 7, 7, 8 shuttles a minute.
        assertEquals(listOf(7, 7, 7, 8), (1..4).map { perLevel.getValue(it).size })
        assertEquals(72.0 / 8.5, schedule[0].intervalSec, 1e-9)
        // Level 2 starts one interval after level 1's last cue, not at 60 s.
        assertEquals(7 * 72.0 / 8.5, perLevel.getValue(2).first().timeSec, 1e-9)
        assertEquals(18.5, perLevel.getValue(21).first().speedKmh, 1e-9)
    }

    @Test
    fun pacerJumpsToSecondLevelSpeedAnd1982HasTwoMinuteStages() {
        val pacer = ShuttleTiming.buildSchedule(ProtocolPresets.byId("pacer_fitnessgram"), maxLevels = 3)
        assertEquals(listOf(8.0, 9.0, 9.5), pacer.groupBy { it.level }.map { it.value.first().speedKmh })
        // 8.0 km/h over 20 m is 9 s a shuttle: 6 in a 60 s level, 13 in the 1982 form's 120 s stage.
        assertEquals(6, pacer.count { it.level == 1 })
        assertEquals(13, ShuttleTiming.buildSchedule(ProtocolPresets.legerLambert1982, maxLevels = 1).size)
    }
}
