package com.pelbevio.beep.audio

import java.util.Locale
import kotlin.math.floor

/** Spoken distance phrases for walking a course: "5 metres" … "20 metres. Place a marker." */
object DistanceAnnouncer {

    /** Announce-every choices in metres. */
    val INTERVAL_OPTIONS_M = listOf(1, 2, 5)

    const val DEFAULT_INTERVAL_M = 5

    /** What "Test speech" says: one interval call and the call at a 20 m target. */
    fun samplePhrase(): String = "5 metres. 20 metres. Place a marker."

    /** The last whole multiple of [intervalM] at or below [liveM] metres; 0 before the first. */
    fun markPassed(liveM: Double, intervalM: Int): Int =
        (floor(liveM / intervalM) * intervalM).toInt().coerceAtLeast(0)

    /** The call at [markM]: "5 metres", or from the target on "20 metres. Place a marker." */
    fun phrase(markM: Int, targetM: Int): String =
        if (markM >= targetM) "$targetM metres. Place a marker." else "$markM metres"

    /** Point B read back once marked. */
    fun pointBPhrase(metres: Double): String = String.format(Locale.ROOT, "Point B. %.1f metres.", metres)
}
