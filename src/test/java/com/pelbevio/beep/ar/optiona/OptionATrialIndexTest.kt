package com.pelbevio.beep.ar.optiona

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptionATrialIndexTest {

    private fun row(id: String, atMs: Long, ar: Double, status: String, model: String, version: String, timings: Map<String, Long>): OptionATrialIndexRow {
        val err = OptionATrialSummary.absErrorMetres(ar, 20.0)
        return OptionATrialIndexRow(
            trialId = id, exportedAtEpochMs = atMs, arMetres = ar, tapeMetres = 20.0, absErrorMetres = err,
            withinPassBar = err <= 0.2, surfaceNote = "grass", lightingNote = "sun", lineTouchNearStatus = status,
            deviceModel = model, phaseTimings = timings, appVersion = version,
        )
    }

    @Test
    fun twoAppendedTrialsFillTheSummaryBlocks() {
        // Phases: t1 Scanning 400, MarkA 600, WalkToB 800, Repositioning 200, LockedRecording 500; t2 Scanning 600, MarkA 400.
        val t1 = OptionAPhaseMachine().apply {
            markSessionStart(0); onHorizontalPlaneDetected(400); onMarkedA(1000); onMarkedB(1800); onLock(2000)
        }.phaseTimingsMs(2500)
        val t2 = OptionAPhaseMachine().apply { markSessionStart(0); onHorizontalPlaneDetected(600) }.phaseTimingsMs(1000)
        val once = OptionATrialIndex.appendRow(null, row("t1", 1_000_000L, 20.1, "Hit", "Pixel 8", "1.4.0", t1))
        val index = OptionATrialIndex.appendRow(once, row("t2", 1_060_000L, 19.5, "Short", "PIXEL 8", "", t2))
        val root = JSONObject(index)
        // Without "trials" the readers fall back to the stored blocks.
        val stored = JSONObject(index).apply { remove("trials") }.toString()

        // t1 is 0.1 m off the tape (within the 0.2 m bar), t2 0.5 m (outside); both in one grass/sun cell.
        assertEquals(listOf(2, 1, 1), listOf("trialCount", "withinPassBarCount", "outsidePassBarCount").map(root::getInt))
        assertEquals(2, root.getJSONArray("conditionCounts").getJSONObject(0).getInt("trialCount"))
        val pass = OptionATrialIndex.passBarSummary(stored)
        assertEquals(OptionATrialIndex.passBarSummary(index), pass)
        assertEquals(listOf(1, 1, 0, 2, 2), with(pass) { listOf(withinPassBarCount, outsidePassBarCount, noTapeCount, trialsWithTapeCount, trialCount) })
        assertEquals(0.3, pass.meanAbsErrorMetres!!, 1e-9)
        assertEquals(0.5, pass.maxAbsErrorMetres!!, 1e-9)
        assertEquals("Pass bar: 1/2 within (≤0.20 m) · mean |err| 0.30 m", OptionATrialIndex.passBarSummaryHint(index))

        // Against the 20 m target: mean 19.8, 20.1 within, 19.5 short.
        val ar = OptionATrialIndex.arMetresSummary(stored)
        assertEquals(19.8, ar.meanArMetres!!, 1e-9)
        assertEquals(listOf(1, 1, 0, 2), with(ar) { listOf(withinTargetPassBarCount, shortOfTargetCount, longOfTargetCount, trialsWithArCount) })

        // Models group case-insensitively under the first spelling; a blank version is unknown.
        assertEquals(DeviceSummary(mapOf("Pixel 8" to 2), 0, 2, 1), OptionATrialIndex.deviceSummary(stored))
        assertEquals(AppVersionSummary(mapOf("1.4.0" to 1), 1, 2, 1), OptionATrialIndex.appVersionSummary(stored))
        assertEquals(LineTouchStatusSummary(1, 1, 0, 0, 0, 2), OptionATrialIndex.lineTouchStatusSummary(stored))
        assertEquals(60_000L, OptionATrialIndex.sessionSpanSummary(stored).spanMs)

        // Phase means over the trials that had each phase; the three slowest are named.
        val means = OptionATrialIndex.phaseTimingSummary(stored).meanMsByPhase
        assertEquals(listOf(500L, 500L, 800L), listOf("Scanning", "MarkA", "WalkToB").map { means[it] })
        assertEquals(
            "Phase timing: WalkToB 800ms · LockedRecording 500ms · MarkA 500ms · +2 (2/2 trials)",
            OptionATrialIndex.phaseTimingSummaryHint(index),
        )
    }
}
